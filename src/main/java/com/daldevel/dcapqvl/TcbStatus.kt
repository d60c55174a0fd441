package com.daldevel.dcapqvl

/**
 * TCB verification status levels.
 */
enum class TcbStatus {
    /**
     * TCB level of the platform is up to date.
     */
    UP_TO_DATE,
    /**
     * TCB level of the platform is out of date and additional configuration of the platform
     * is needed.
     */
    OUT_OF_DATE_CONFIGURATION_NEEDED,
    /**
     * TCB level of the platform is out of date.
     */
    OUT_OF_DATE,
    /**
     * Additional configuration of the platform and Software Hardening are needed.
     */
    CONFIGURATION_AND_SW_HARDENING_NEEDED,
    /**
     * TCB level of the platform is up to date but additional configuration is needed for the
     * platform's TCB level to achieve higher security assurance.
     */
    CONFIGURATION_NEEDED,
    /**
     * The TCB level of the platform is up to date, but additional Software Hardening
     * may be needed.
     */
    SW_HARDENING_NEEDED,
    /**
     * TCB level of the platform is revoked.
     */
    REVOKED
    /**
     * Declaration order fixes each entry's ordinal and compareTo result, so inserting or
     * reordering entries changes both. The semicolon is required before the companion object.
     */
    ;
    companion object
}
