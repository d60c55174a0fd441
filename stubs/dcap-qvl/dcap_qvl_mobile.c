/*
 * STAND-IN for the native dcap-qvl library `dcap_qvl_mobile` that the UniFFI bindings in
 * com.daldevel.dcapqvl load through JNA. No registry serves that library; this small C file takes its
 * place so that quote verification runs on this host. The Maven build compiles it with gcc into
 * target/native/libdcap_qvl_mobile.so.
 *
 * What it does, from its input alone:
 *  - decodes the quote at Intel's DCAP quote layout offsets: the header (version 3, 4 or 5,
 *    attestation key type, TEE type SGX 0x00 or TDX 0x81, QE and PCE SVN) and the SGX, TD 1.0 or
 *    TD 1.5 report body, and requires the signature-data length field and the data it counts;
 *  - reads the collateral JSON the app assembles (a flat object whose `tcb_info` and `qe_identity`
 *    are JSON objects, or strings holding one), checks their issueDate..nextUpdate window against
 *    the given time, and takes the first TCB level the quote meets (TDX: `tdxtcbcomponents` against
 *    TEE_TCB_SVN; SGX: `sgxtcbcomponents` against CPUSVN; `pcesvn` against the header's PCE SVN) and
 *    the first QE identity level the header's QE SVN meets, with their statuses and advisory ids; a
 *    TCB info with no `tcbLevels` gives the `tcbStatus` it states;
 *  - returns the VerifiedReport serialized as the Kotlin converters read it, or raises the bindings'
 *    DcapException (Parse / Verify) through the call status.
 *
 * What it leaves out: every signature check (quote, QE report, TCB info, QE identity) and the
 * certificate-chain and CRL checks. The PCK certificate is not read, so the PPID comes back empty,
 * the FMSPC is not matched, and a TDX quote's SGX TCB components are not compared. The QE status is
 * returned beside the platform status, not merged into it. It proves nothing about real hardware.
 */
#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* UniFFI's FFI types: a byte buffer owned across the boundary, and the call-status out-param. */
typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

enum { CALL_OK = 0, CALL_ERROR = 1, CALL_PANIC = 2 };
enum { ERR_PARSE = 1, ERR_VERIFY = 2 };                  /* DcapException variant tags */
enum { REPORT_SGX = 1, REPORT_TD10 = 2, REPORT_TD15 = 3 }; /* Report variant tags */

RustBuffer ffi_dcap_qvl_mobile_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    RustBuffer b = { size, size, malloc(size ? size : 1) };
    if (!b.data) { b.capacity = b.len = 0; status->code = CALL_PANIC; }
    return b;
}

void ffi_dcap_qvl_mobile_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    (void)status;
    free(buf.data);
}

/* ---- output: UniFFI's serialization, big-endian, no padding ---- */

typedef struct { uint8_t *p; size_t len, cap; int oom; } Out;

static void put(Out *o, const void *src, size_t n) {
    if (o->oom) return;
    if (o->len + n > o->cap) {
        size_t cap = (o->len + n) * 2 + 64;
        uint8_t *p = realloc(o->p, cap);
        if (!p) { o->oom = 1; return; }
        o->p = p; o->cap = cap;
    }
    if (n) memcpy(o->p + o->len, src, n);
    o->len += n;
}
static void put_u16(Out *o, uint16_t v) { uint8_t b[2] = { v >> 8, v }; put(o, b, 2); }
static void put_u32(Out *o, uint32_t v) { uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v }; put(o, b, 4); }
/* ByteArray and String: a 4-byte length, then the bytes. */
static void put_bytes(Out *o, const void *b, size_t n) { put_u32(o, (uint32_t)n); put(o, b, n); }
static void put_str(Out *o, const char *s) { put_bytes(o, s, strlen(s)); }

/* ---- a tiny JSON reader: enough for the collateral's objects, arrays, strings and integers ---- */

static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t') p++;
    return p;
}

/* Moves *pp past one well-formed JSON value; 0 if there is none. */
static int skip(const char **pp, int depth) {
    const char *p = ws(*pp);
    if (depth > 64) return 0;
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) { *pp = p + 1; return 1; }
        for (;;) {
            if (close == '}') {
                p = ws(p);
                if (*p != '"' || !skip(&p, depth + 1)) return 0;
                p = ws(p);
                if (*p++ != ':') return 0;
            }
            if (!skip(&p, depth + 1)) return 0;
            p = ws(p);
            if (*p == ',') { p++; continue; }
            if (*p != close) return 0;
            *pp = p + 1;
            return 1;
        }
    }
    if (*p == '"') {
        for (p++; *p != '"'; p++) {
            if ((unsigned char)*p < 0x20) return 0;
            if (*p == '\\' && !*++p) return 0;
        }
        *pp = p + 1;
        return 1;
    }
    if (*p == '-' || (*p >= '0' && *p <= '9')) {
        char *end;
        strtod(p, &end);
        *pp = end;
        return 1;
    }
    const char *lit[] = { "true", "false", "null" };
    for (int i = 0; i < 3; i++) {
        size_t n = strlen(lit[i]);
        if (!strncmp(p, lit[i], n)) { *pp = p + n; return 1; }
    }
    return 0;
}

/* A whole document: one value and nothing after it. */
static int is_json(const char *doc) {
    const char *p = doc;
    return skip(&p, 0) && !*ws(p);
}

/* The value of [key] in the (well-formed) object at [obj], or NULL. */
static const char *get(const char *obj, const char *key) {
    const char *p = obj ? ws(obj) : NULL;
    if (!p || *p != '{') return NULL;
    p = ws(p + 1);
    size_t klen = strlen(key);
    while (*p == '"') {
        const char *k = p + 1;
        skip(&p, 0);
        int match = (size_t)(p - 1 - k) == klen && !strncmp(k, key, klen);
        p = ws(ws(p) + 1); /* past ':' */
        if (match) return p;
        skip(&p, 0);
        p = ws(p);
        if (*p == ',') p = ws(p + 1);
    }
    return NULL;
}

/* Element [i] of the (well-formed) array at [arr], or NULL. */
static const char *elem(const char *arr, int i) {
    const char *p = arr ? ws(arr) : NULL;
    if (!p || *p != '[') return NULL;
    p = ws(p + 1);
    for (; *p && *p != ']'; i--) {
        if (i == 0) return p;
        skip(&p, 0);
        p = ws(p);
        if (*p == ',') p = ws(p + 1);
    }
    return NULL;
}

/* Decodes the JSON string at [v] into out[cap]; 0 if [v] is no string or it doesn't fit. */
static int str(const char *v, char *out, size_t cap) {
    if (!v || *v != '"') return 0;
    size_t n = 0;
    for (const char *p = v + 1; *p != '"'; p++) {
        unsigned c = (unsigned char)*p;
        if (c == '\\') {
            switch (*++p) {
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'n': c = '\n'; break;
            case 'r': c = '\r'; break;
            case 't': c = '\t'; break;
            case 'u': {
                char hex[5] = { 0 };
                for (int k = 0; k < 4; k++) {
                    if (!isxdigit((unsigned char)p[1])) return 0;
                    hex[k] = *++p;
                }
                c = (unsigned)strtoul(hex, NULL, 16);
                if (c >= 0x80) { /* UTF-8, two or three bytes */
                    if (n + 3 >= cap) return 0;
                    if (c < 0x800) out[n++] = 0xC0 | c >> 6;
                    else { out[n++] = 0xE0 | c >> 12; out[n++] = 0x80 | (c >> 6 & 0x3F); }
                    c = 0x80 | (c & 0x3F);
                }
                break;
            }
            default: c = (unsigned char)*p; /* \" \\ \/ */
            }
        }
        if (n + 1 >= cap) return 0;
        out[n++] = (char)c;
    }
    out[n] = 0;
    return 1;
}

static long long num(const char *v) { return v ? strtoll(v, NULL, 10) : 0; }

/* ISO-8601 UTC time ("2025-01-31T12:00:00Z") at [v] as Unix seconds; -1 if unreadable. */
static long long iso_secs(const char *v) {
    char s[40];
    int y, mo, d, h, mi, sec;
    if (!str(v, s, sizeof s) || sscanf(s, "%d-%d-%dT%d:%d:%d", &y, &mo, &d, &h, &mi, &sec) != 6) return -1;
    y -= mo <= 2; /* days from 1970-01-01, by the proleptic Gregorian calendar */
    long long era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
    long long doy = (153 * (mo + (mo > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    long long days = era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
    return days * 86400 + h * 3600 + mi * 60 + sec;
}

/* ---- the verifier ---- */

typedef struct {
    char msg[256];
    int kind; /* 0, ERR_PARSE or ERR_VERIFY */
} Err;

static int fail(Err *e, int kind, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(e->msg, sizeof e->msg, fmt, ap);
    va_end(ap);
    e->kind = kind;
    return 0;
}

static unsigned le16(const uint8_t *p) { return p[0] | p[1] << 8; }
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

typedef struct {
    unsigned version, key_type, qe_svn, pce_svn;
    uint32_t tee_type;
    int body_type;        /* REPORT_* */
    const uint8_t *body;  /* the report body inside the quote */
} Quote;

#define TEE_SGX 0x00
#define TEE_TDX 0x81
#define HEADER_SIZE 48

static int parse_quote(const uint8_t *q, size_t n, Quote *out, Err *e) {
    static const size_t body_size[] = { 0, 384, 584, 648 }; /* by REPORT_* */
    if (n < HEADER_SIZE) return fail(e, ERR_PARSE, "quote too short: %zu bytes", n);
    out->version = le16(q);
    out->key_type = le16(q + 2);
    out->tee_type = le32(q + 4);
    out->qe_svn = le16(q + 8);
    out->pce_svn = le16(q + 10);
    if (out->version < 3 || out->version > 5) return fail(e, ERR_PARSE, "unsupported quote version %u", out->version);
    if (out->tee_type != TEE_SGX && out->tee_type != TEE_TDX)
        return fail(e, ERR_PARSE, "unknown TEE type 0x%x", out->tee_type);
    if (out->version == 3 && out->tee_type != TEE_SGX) return fail(e, ERR_PARSE, "quote version 3 is SGX only");
    size_t off = HEADER_SIZE;
    if (out->version == 5) { /* a body descriptor: type (2 bytes) and size (4 bytes) */
        if (n < off + 6) return fail(e, ERR_PARSE, "quote too short: %zu bytes", n);
        out->body_type = le16(q + off);
        if (out->body_type < REPORT_SGX || out->body_type > REPORT_TD15)
            return fail(e, ERR_PARSE, "unknown quote body type %d", out->body_type);
        if (le32(q + off + 2) != body_size[out->body_type])
            return fail(e, ERR_PARSE, "quote body size %u does not fit its type", le32(q + off + 2));
        off += 6;
    } else {
        out->body_type = out->tee_type == TEE_SGX ? REPORT_SGX : REPORT_TD10;
    }
    if ((out->tee_type == TEE_SGX) != (out->body_type == REPORT_SGX))
        return fail(e, ERR_PARSE, "quote body does not match TEE type 0x%x", out->tee_type);
    out->body = q + off;
    off += body_size[out->body_type];
    if (n < off + 4 || n - off - 4 < le32(q + off)) return fail(e, ERR_PARSE, "quote too short: %zu bytes", n);
    return 1;
}

static void put_report(Out *o, const Quote *q) {
    const uint8_t *r = q->body;
    put_u32(o, q->body_type);
    if (q->body_type == REPORT_SGX) {
        put_bytes(o, r, 16);          /* cpuSvn */
        put_u32(o, le32(r + 16));     /* miscSelect */
        put_bytes(o, r + 48, 16);     /* attributes */
        put_bytes(o, r + 64, 32);     /* mrEnclave */
        put_bytes(o, r + 128, 32);    /* mrSigner */
        put_u16(o, le16(r + 256));    /* isvProdId */
        put_u16(o, le16(r + 258));    /* isvSvn */
        put_bytes(o, r + 320, 64);    /* reportData */
        return;
    }
    /* TD 1.0: teeTcbSvn, mrSeam, mrSignerSeam, seamAttributes, tdAttributes, xfam, mrTd, mrConfigId,
       mrOwner, mrOwnerConfig, rtMr0..3, reportData, back to back; TD 1.5 adds teeTcbSvn2, mrServiceTd. */
    static const size_t sizes[] = { 16, 48, 48, 8, 8, 8, 48, 48, 48, 48, 48, 48, 48, 48, 64, 16, 48 };
    int fields = q->body_type == REPORT_TD15 ? 17 : 15;
    for (int i = 0; i < fields; i++) {
        put_bytes(o, r, sizes[i]);
        r += sizes[i];
    }
}

/* The collateral field [key] as a JSON object: given inline, or as a string holding one (decoded into
   *held, which the caller frees). A body that wraps it under [inner] is unwrapped. */
static const char *collateral_object(const char *doc, const char *key, const char *inner, char **held, Err *e) {
    const char *v = get(doc, key);
    if (!v) return fail(e, ERR_VERIFY, "collateral has no %s", key), NULL;
    if (*v == '"') {
        size_t cap = strlen(v);
        *held = malloc(cap);
        if (!*held || !str(v, *held, cap) || !is_json(*held)) return fail(e, ERR_PARSE, "%s is not JSON", key), NULL;
        v = ws(*held);
    }
    if (*v != '{') return fail(e, ERR_PARSE, "%s is not a JSON object", key), NULL;
    return get(v, inner) ? get(v, inner) : v;
}

static int in_window(const char *info, const char *what, uint64_t now, Err *e) {
    long long issued = iso_secs(get(info, "issueDate")), next = iso_secs(get(info, "nextUpdate"));
    if (issued >= 0 && (long long)now < issued) return fail(e, ERR_VERIFY, "%s is not yet valid", what);
    if (next >= 0 && (long long)now > next) return fail(e, ERR_VERIFY, "%s has expired", what);
    return 1;
}

/* Whether the quote meets a TCB info level's `tcb`: each component SVN and the PCE SVN at least the level's. */
static int meets_platform(const char *tcb, const Quote *q) {
    int tdx = q->tee_type == TEE_TDX;
    const char *comps = get(tcb, tdx ? "tdxtcbcomponents" : "sgxtcbcomponents");
    const uint8_t *svn = q->body; /* TEE_TCB_SVN of a TD report, CPUSVN of an SGX one: both 16 bytes at 0 */
    for (int i = 0; i < 16; i++)
        if (num(get(elem(comps, i), "svn")) > svn[i]) return 0;
    return num(get(tcb, "pcesvn")) <= q->pce_svn;
}

/* Whether the quote meets a QE identity level's `tcb`: the QE's SVN at least the level's. */
static int meets_qe(const char *tcb, const Quote *q) { return num(get(tcb, "isvsvn")) <= q->qe_svn; }

/* The first level of [info]'s `tcbLevels` the quote meets, or [info] itself where it states a
   `tcbStatus` and has no levels. */
static const char *pick_level(const char *info, int (*meets)(const char *, const Quote *), const Quote *q) {
    const char *levels = get(info, "tcbLevels"), *level;
    if (!levels) return get(info, "tcbStatus") ? info : NULL;
    for (int i = 0; (level = elem(levels, i)); i++)
        if (get(level, "tcb") && meets(get(level, "tcb"), q)) return level;
    return NULL;
}

/* Writes a level's TcbStatusWithAdvisory (status tag, advisory ids); [status] gets the status text. */
static int put_status(Out *o, const char *level, const char *what, char *status, size_t cap, Err *e) {
    static const char *names[] = { "UpToDate", "OutOfDateConfigurationNeeded", "OutOfDate",
        "ConfigurationAndSWHardeningNeeded", "ConfigurationNeeded", "SWHardeningNeeded", "Revoked" };
    if (!str(get(level, "tcbStatus"), status, cap)) return fail(e, ERR_VERIFY, "%s level has no tcbStatus", what);
    uint32_t tag = 0;
    for (uint32_t i = 0; i < 7; i++)
        if (!strcmp(status, names[i])) tag = i + 1;
    if (!tag) return fail(e, ERR_VERIFY, "%s has unknown TCB status %s", what, status);
    put_u32(o, tag);
    const char *ids = get(level, "advisoryIDs"), *id;
    int count = 0;
    while (elem(ids, count)) count++;
    put_u32(o, count);
    char buf[128];
    for (int i = 0; (id = elem(ids, i)); i++) {
        if (!str(id, buf, sizeof buf)) return fail(e, ERR_VERIFY, "%s has an unreadable advisory id", what);
        put_str(o, buf);
    }
    return 1;
}

static int verify(const uint8_t *quote, size_t quote_len, const char *doc, uint64_t now, Out *out, Err *e) {
    Quote q;
    if (!parse_quote(quote, quote_len, &q, e)) return 0;
    if (!is_json(doc)) return fail(e, ERR_PARSE, "collateral is not JSON");
    if (*ws(doc) != '{') return fail(e, ERR_PARSE, "collateral is not a JSON object");

    char *tcb_held = NULL, *qe_held = NULL, status[64], qe_status[64];
    int ok = 0;
    const char *tcb_info = collateral_object(doc, "tcb_info", "tcbInfo", &tcb_held, e);
    const char *qe_identity = tcb_info ? collateral_object(doc, "qe_identity", "enclaveIdentity", &qe_held, e) : NULL;
    if (!qe_identity || !in_window(tcb_info, "TCB info", now, e) || !in_window(qe_identity, "QE identity", now, e))
        goto done;
    char id[16];
    if (str(get(tcb_info, "id"), id, sizeof id) && strcmp(id, q.tee_type == TEE_TDX ? "TDX" : "SGX")) {
        fail(e, ERR_VERIFY, "TCB info %s does not fit the quote's TEE type", id);
        goto done;
    }
    const char *level = pick_level(tcb_info, meets_platform, &q);
    const char *qe_level = pick_level(qe_identity, meets_qe, &q);
    if (!level || !qe_level) {
        fail(e, ERR_VERIFY, "no %s level matches the quote", level ? "QE identity" : "TCB info");
        goto done;
    }

    /* status and its advisory ids are the platform level's, written again as platformStatus */
    Out platform = { 0 }, qe = { 0 };
    ok = put_status(&platform, level, "TCB info", status, sizeof status, e) &&
         put_status(&qe, qe_level, "QE identity", qe_status, sizeof qe_status, e);
    if (ok && !platform.oom && !qe.oom) {
        put_str(out, status);
        put(out, platform.p + 4, platform.len - 4); /* advisoryIds */
        put_report(out, &q);
        put_bytes(out, NULL, 0);                    /* ppid: the PCK certificate is not read */
        put(out, qe.p, qe.len);
        put(out, platform.p, platform.len);
    }
    out->oom |= platform.oom | qe.oom;
    free(platform.p);
    free(qe.p);
done:
    free(tcb_held);
    free(qe_held);
    return ok;
}

static RustBuffer to_buffer(Out *o) {
    RustBuffer b = { o->cap, o->len, o->p };
    return b;
}

/* The bytes of a lowered ByteArray argument: a 4-byte big-endian length, then the bytes. */
static size_t arg_len(RustBuffer b) {
    if (b.len < 4) return 0;
    size_t n = (size_t)b.data[0] << 24 | b.data[1] << 16 | b.data[2] << 8 | b.data[3];
    return n <= b.len - 4 ? n : b.len - 4;
}

/* verify(rawQuote: ByteArray, collateralJson: ByteArray, nowSecs: ULong): VerifiedReport.
   The argument buffers are ours to free, as in UniFFI. */
RustBuffer uniffi_dcap_qvl_mobile_fn_func_verify(RustBuffer raw_quote, RustBuffer collateral_json,
                                                 uint64_t now_secs, RustCallStatus *status) {
    RustBuffer none = { 0, 0, NULL };
    Out out = { 0 };
    Err e = { "", 0 };
    size_t doc_len = arg_len(collateral_json);
    char *doc = malloc(doc_len + 1);
    if (doc) {
        if (doc_len) memcpy(doc, collateral_json.data + 4, doc_len);
        doc[doc_len] = 0;
        if (strlen(doc) != doc_len) fail(&e, ERR_PARSE, "collateral is not JSON");
        else verify(raw_quote.data + 4, arg_len(raw_quote), doc, now_secs, &out, &e);
        free(doc);
    }
    free(raw_quote.data);
    free(collateral_json.data);
    Out err = { 0 };
    if (e.kind) {
        put_u32(&err, e.kind);
        put_str(&err, e.msg);
    }
    if (!doc || out.oom || err.oom) {
        free(out.p);
        free(err.p);
        status->code = CALL_PANIC;
        return none;
    }
    if (e.kind) {
        free(out.p);
        status->code = CALL_ERROR;
        status->error_buf = to_buffer(&err);
        return none;
    }
    status->code = CALL_OK;
    return to_buffer(&out);
}
