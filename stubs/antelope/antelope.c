/*
 * Stand-in for the native Antelope (ATIRE) search library that the app reaches through
 * au.com.dalvetra.antelope.jni.AntelopeJNI. It implements every native that class declares, with a
 * small engine of its own: it loads an index file, builds an in-memory inverted index, ranks
 * documents with BM25, cuts snippets from the text, lists titles and returns stored documents.
 * Built by build.sh into libantelope.so (System.loadLibrary("antelope")).
 *
 * INDEX FILE FORMAT (the file named by "-findex:vN <path>", e.g. <lang>wiki<n>.idx or index.db):
 *   first line   "ANTELOPE-INDEX 1\n"
 *   per document "DOC <name bytes> <title bytes> <text bytes>\n" <name><title><text> "\n"
 *   Sizes are decimal byte counts; all text is UTF-8. Document ids count from 0 in file order.
 *   name  = document name (reported as document_name),
 *   title = display title, optionally "<article id>#<title>" (the prefix is ignored when titles are
 *           matched),
 *   text  = the stored document (the app keeps the article JSON there), returned by get_document.
 *   Words are runs of ASCII letters/digits and non-ASCII bytes, ASCII folded to lower case;
 *   markup between '<' and '>' and backslash escapes are skipped. Title words weigh 3.
 *
 * OPTIONS (set_params): "-findex[:vN] <path>" names the index; "-fdoclist <path>" is accepted and
 *   ignored (names are in the index file); other words are ignored.
 * COMMANDS (insert_command + process_command): ".quit" finishes the engine; any other text is run
 *   as a search whose hits are written, one "rank docid rsv title" line each, to the out channel
 *   when set_outchannel(non-zero) was called (read with get_outchannel_content).
 * LISTING (list_term(query, mode), then next_term): documents in id order whose title starts with
 *   the query (mode 0) or equals it (mode 1), ASCII case ignored.
 * ANT_error_code (the last operation's outcome): 200 ok, 400 no -findex option, 404 index file
 *   unreadable or no such document, 415 file not in this format, 503 engine not started.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define MAX_TITLE_LENGTH 1024
#define TOKEN_MAX 64

typedef struct { char *name, *title, *text; int nlen, tlen, xlen; int len; } doc_t;
typedef struct { int doc, tf; } post_t;
typedef struct { char *term; post_t *p; int n, cap; } term_t;
typedef struct { int rank, docid; float rsv; char title[MAX_TITLE_LENGTH]; char *snippet, *document_name; } result_t;

typedef struct {
    char *params, *command, *data, *out, *lq;
    doc_t *docs; int ndocs; double avglen;
    term_t *terms; int tcap, nterms;
    int loaded, running, outchannel; size_t outlen;
    int *hits; float *scores; int nhits, cursor; char (*q)[TOKEN_MAX]; int nq; jlong usec;
    int lmode, lpos, lrank;
} server_t;

static int ANT_error_code = 200;


static int word_byte(unsigned char c) { return c >= 0x80 || (c >= '0' && c <= '9') || ((c | 32) >= 'a' && (c | 32) <= 'z'); }

/* Next word of s[0..len) from *pos into buf (lower case); returns its length, 0 at the end. */
static int next_word(const char *s, int len, int *pos, char *buf, int *start)
{
    int i = *pos, n = 0;
    while (i < len) {
        unsigned char c = s[i];
        if (c == '<') { while (i < len && s[i] != '>') i++; i++; }
        else if (c == '\\') i += (i + 1 < len && s[i + 1] == 'u') ? 6 : 2;
        else if (word_byte(c)) break;
        else i++;
    }
    if (i >= len) { *pos = len; return 0; }
    *start = i;
    for (; i < len && word_byte((unsigned char)s[i]); i++)
        if (n < TOKEN_MAX - 1) buf[n++] = (s[i] >= 'A' && s[i] <= 'Z') ? s[i] + 32 : s[i];
    buf[n] = 0;
    *pos = i;
    return n;
}


static unsigned hash(const char *w) { unsigned h = 2166136261u; while (*w) h = (h ^ (unsigned char)*w++) * 16777619u; return h; }

static term_t *lookup(server_t *s, const char *w, int create)
{
    if (create && 2 * (s->nterms + 1) > s->tcap) {
        int old = s->tcap; term_t *ot = s->terms;
        s->tcap = old ? old * 2 : 1024;
        s->terms = calloc(s->tcap, sizeof(term_t));
        for (int i = 0; i < old; i++)
            if (ot[i].term) {
                unsigned h = hash(ot[i].term) & (s->tcap - 1);
                while (s->terms[h].term) h = (h + 1) & (s->tcap - 1);
                s->terms[h] = ot[i];
            }
        free(ot);
    }
    if (!s->tcap) return NULL;
    unsigned h = hash(w) & (s->tcap - 1);
    while (s->terms[h].term) {
        if (!strcmp(s->terms[h].term, w)) return &s->terms[h];
        h = (h + 1) & (s->tcap - 1);
    }
    if (!create) return NULL;
    s->nterms++;
    s->terms[h].term = strdup(w);
    return &s->terms[h];
}

static void add_words(server_t *s, int d, const char *text, int len, int weight)
{
    char w[TOKEN_MAX]; int pos = 0, start;
    while (next_word(text, len, &pos, w, &start)) {
        term_t *t = lookup(s, w, 1);
        if (t->n && t->p[t->n - 1].doc == d) t->p[t->n - 1].tf += weight;
        else {
            if (t->n == t->cap) t->p = realloc(t->p, (t->cap = t->cap ? 2 * t->cap : 4) * sizeof(post_t));
            t->p[t->n++] = (post_t){ d, weight };
        }
        s->docs[d].len += weight;
    }
}

static void unload(server_t *s)
{
    for (int i = 0; i < s->tcap; i++) { free(s->terms[i].term); free(s->terms[i].p); }
    free(s->terms); free(s->docs); free(s->data); free(s->hits); free(s->scores); free(s->q);
    s->terms = NULL; s->docs = NULL; s->data = NULL; s->hits = NULL; s->scores = NULL; s->q = NULL;
    s->tcap = s->nterms = s->ndocs = s->nhits = s->nq = s->loaded = s->running = 0;
}

/* Reads the index named in the options; returns an error code. */
static int load(server_t *s)
{
    char *opt = s->params ? strstr(s->params, "-findex") : NULL, path[4096];
    while (opt && *opt && *opt != ' ') opt++;
    if (!opt || sscanf(opt, " %4095s", path) != 1) return 400;
    FILE *f = fopen(path, "rb");
    if (!f) return 404;
    fseek(f, 0, SEEK_END);
    long size = ftell(f), p = 0;
    fseek(f, 0, SEEK_SET);
    s->data = malloc(size + 1);
    if (fread(s->data, 1, size, f) != (size_t)size) { fclose(f); return 404; }
    fclose(f);
    s->data[size] = 0;
    if (strncmp(s->data, "ANTELOPE-INDEX 1\n", 17)) return 415;
    p = 17;
    int cap = 0; double total = 0;
    while (p < size) {
        char *e = s->data + p + 4;
        if (strncmp(s->data + p, "DOC ", 4)) return 415;
        long nl = strtol(e, &e, 10), tl = strtol(e, &e, 10), xl = strtol(e, &e, 10), hl = e + 1 - (s->data + p);
        if (*e != '\n' || nl < 0 || tl < 0 || xl < 0 || p + hl + nl + tl + xl > size) return 415;
        if (s->ndocs == cap) s->docs = realloc(s->docs, (cap = cap ? 2 * cap : 64) * sizeof(doc_t));
        doc_t *d = &s->docs[s->ndocs];
        d->name = s->data + p + hl; d->nlen = nl;
        d->title = d->name + nl; d->tlen = tl;
        d->text = d->title + tl; d->xlen = xl;
        d->len = 0;
        add_words(s, s->ndocs, d->title, tl, 3);
        add_words(s, s->ndocs, d->text, xl, 1);
        total += d->len;
        s->ndocs++;
        p += hl + nl + tl + xl + 1;
    }
    s->avglen = s->ndocs ? total / s->ndocs : 1;
    s->scores = calloc(s->ndocs + 1, sizeof(float));
    s->hits = calloc(s->ndocs + 1, sizeof(int));
    s->loaded = 1;
    return 200;
}


static int by_score(const void *a, const void *b, void *scores)
{
    float x = ((float *)scores)[*(const int *)a], y = ((float *)scores)[*(const int *)b];
    return x < y ? 1 : x > y ? -1 : *(const int *)a - *(const int *)b;
}

static int run_search(server_t *s, const char *query)
{
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    s->nhits = s->cursor = s->nq = 0;
    if (!s->running) { ANT_error_code = 503; return 0; }
    char w[TOKEN_MAX]; int pos = 0, start, len = strlen(query);
    free(s->q);
    s->q = malloc((len / 2 + 1) * TOKEN_MAX);
    memset(s->scores, 0, s->ndocs * sizeof(float));
    while (next_word(query, len, &pos, w, &start)) {
        int dup = 0;
        for (int i = 0; i < s->nq; i++) dup |= !strcmp(s->q[i], w);
        if (dup) continue;
        strcpy(s->q[s->nq++], w);
        term_t *t = lookup(s, w, 0);
        if (!t) continue;
        double idf = log(1 + (s->ndocs - t->n + 0.5) / (t->n + 0.5));
        for (int i = 0; i < t->n; i++) {
            double tf = t->p[i].tf, norm = 0.9 * (0.6 + 0.4 * s->docs[t->p[i].doc].len / s->avglen);
            if (s->scores[t->p[i].doc] == 0) s->hits[s->nhits++] = t->p[i].doc;
            s->scores[t->p[i].doc] += idf * tf * 1.9 / (tf + norm);
        }
    }
    qsort_r(s->hits, s->nhits, sizeof(int), by_score, s->scores);
    clock_gettime(CLOCK_MONOTONIC, &t1);
    s->usec = (t1.tv_sec - t0.tv_sec) * 1000000LL + (t1.tv_nsec - t0.tv_nsec) / 1000;
    ANT_error_code = 200;
    return s->nhits;
}

static char *copy(const char *p, int n) { char *c = malloc(n + 1); memcpy(c, p, n); c[n] = 0; return c; }

/* About 200 bytes of text around the first query word, markup and JSON punctuation removed. */
static char *snippet(server_t *s, doc_t *d)
{
    char w[TOKEN_MAX]; int pos = 0, start, at = 0, found = 0;
    while (!found && next_word(d->text, d->xlen, &pos, w, &start))
        for (int i = 0; i < s->nq && !found; i++) if (!strcmp(s->q[i], w)) { found = 1; at = start; }
    const char *t = d->text;
    int from, to, best = 0;
    /* no word in the text (a title hit): the longest quoted string, else the start */
    for (int i = 0; !found && i < d->xlen; i = to + 1) {
        if (t[i] != '"') { to = i; continue; }
        for (to = i + 1; to < d->xlen && !(t[to] == '"' && t[to - 1] != '\\'); to++);
        if (to - i > best) { best = to - i; at = i + 1; }
    }
    from = at;
    /* start at the opening quote of the JSON string holding the word, or up to 60 bytes back */
    while (from > 0 && at - from < 60 && !(t[from - 1] == '"' && (from < 2 || t[from - 2] != '\\'))) from--;
    if (from > 0 && t[from - 1] != '"') while (from < at && t[from - 1] != ' ') from++;
    for (to = from; to < d->xlen && to - from < 200 && !(t[to] == '"' && (to == 0 || t[to - 1] != '\\')); to++);
    while (from < to && (d->text[from] & 0xC0) == 0x80) from++;
    while (to > from && to < d->xlen && (d->text[to] & 0xC0) == 0x80) to--;
    char *out = malloc(to - from + 1); int n = 0;
    for (int i = from; i < to; i++) {
        char c = d->text[i];
        if (c == '<') { while (i < to && d->text[i] != '>') i++; c = ' '; }
        else if (c == '\\') { i += (i + 1 < to && d->text[i + 1] == 'u') ? 5 : 1; c = ' '; }
        else if (strchr("{}[]\"\n\r\t", c)) c = ' ';
        if (c != ' ' || (n && out[n - 1] != ' ')) out[n++] = c;
    }
    while (n && out[n - 1] == ' ') n--;
    out[n] = 0;
    return out;
}

static result_t *make_result(server_t *s, int docid, int rank, float rsv, int with_snippet)
{
    doc_t *d = &s->docs[docid];
    result_t *r = calloc(1, sizeof(result_t));
    int n = d->tlen < MAX_TITLE_LENGTH ? d->tlen : MAX_TITLE_LENGTH - 1;
    while (n < d->tlen && n && (d->title[n] & 0xC0) == 0x80) n--;
    memcpy(r->title, d->title, n);
    r->rank = rank; r->docid = docid; r->rsv = rsv;
    r->document_name = copy(d->name, d->nlen);
    r->snippet = with_snippet ? snippet(s, d) : NULL;
    return r;
}

static result_t *next_listed(server_t *s)
{
    int ql = strlen(s->lq);
    for (; s->lpos < s->ndocs; s->lpos++) {
        doc_t *d = &s->docs[s->lpos];
        const char *t = d->title; int tl = d->tlen, k = 0;
        while (k < tl && t[k] >= '0' && t[k] <= '9') k++;
        if (k && k < tl && t[k] == '#') { t += k + 1; tl -= k + 1; }
        if (tl >= ql && (s->lmode == 0 || tl == ql) && !strncasecmp(t, s->lq, ql))
            return make_result(s, s->lpos++, ++s->lrank, 0, 0);
    }
    return NULL;
}

static void out_append(server_t *s, const char *text)
{
    size_t n = strlen(text);
    s->out = realloc(s->out, s->outlen + n + 1);
    memcpy(s->out + s->outlen, text, n + 1);
    s->outlen += n;
}


static jstring jstr(JNIEnv *env, const char *p, int n)
{
    if (!p) return NULL;
    jbyteArray b = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)p);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, b, (*env)->NewStringUTF(env, "UTF-8"));
}

static char *cstr(JNIEnv *env, jstring js)
{
    if (!js) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return r;
}

#define J(ret, name) JNIEXPORT ret JNICALL Java_au_com_dalvetra_antelope_jni_AntelopeJNI_##name
#define S ((server_t *)(intptr_t)p)
#define R ((result_t *)(intptr_t)p)
#define SRV JNIEnv *env, jclass c, jlong p, jobject o

J(jlong, new_1ATIRE_1API_1server)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(server_t)); }
J(void, delete_1ATIRE_1API_1server)(JNIEnv *env, jclass c, jlong p)
{
    unload(S); free(S->params); free(S->command); free(S->out); free(S->lq); free(S);
}
J(void, ATIRE_1API_1server_1set_1params_1_1SWIG_11)(SRV, jstring params) { free(S->params); S->params = cstr(env, params); }
J(void, ATIRE_1API_1server_1initialize)(SRV) { unload(S); ANT_error_code = load(S); if (ANT_error_code != 200) unload(S); }
J(void, ATIRE_1API_1server_1start)(SRV) { S->running = S->loaded; ANT_error_code = S->loaded ? 200 : 503; }
J(void, ATIRE_1API_1server_1finish)(SRV) { S->running = 0; ANT_error_code = 200; }
J(void, ATIRE_1API_1server_1insert_1command)(SRV, jstring cmd) { free(S->command); S->command = cstr(env, cmd); }
J(void, ATIRE_1API_1server_1process_1command)(SRV)
{
    if (!S->command) return;
    if (!strcmp(S->command, ".quit")) { S->running = 0; ANT_error_code = 200; return; }
    run_search(S, S->command);
    for (int i = 0; S->outchannel && i < S->nhits; i++) {
        char line[MAX_TITLE_LENGTH + 64]; doc_t *d = &S->docs[S->hits[i]];
        snprintf(line, sizeof line, "%d %d %.4f %.*s\n", i + 1, S->hits[i], S->scores[S->hits[i]],
                 d->tlen < MAX_TITLE_LENGTH ? d->tlen : MAX_TITLE_LENGTH - 1, d->title);
        out_append(S, line);
    }
}
J(jint, ATIRE_1API_1server_1search_1_1SWIG_10)(SRV, jstring query)
{
    char *q = cstr(env, query); int n = run_search(S, q); free(q); return n;
}
J(void, ATIRE_1API_1server_1goto_1result)(SRV, jint pos) { S->cursor = pos < 0 ? 0 : pos; }
J(jint, ATIRE_1API_1server_1next_1result)(SRV) { return ++S->cursor < S->nhits; }
J(jlong, ATIRE_1API_1server_1get_1result)(SRV)
{
    if (S->cursor >= S->nhits) return 0;
    int d = S->hits[S->cursor];
    return (jlong)(intptr_t)make_result(S, d, S->cursor + 1, S->scores[d], 1);
}
J(jlong, ATIRE_1API_1server_1get_1search_1time)(SRV) { return S->usec; }
J(jstring, ATIRE_1API_1server_1get_1document)(SRV, jint id)
{
    if (!S->running) { ANT_error_code = 503; return NULL; }
    if (id < 0 || id >= S->ndocs) { ANT_error_code = 404; return NULL; }
    ANT_error_code = 200;
    return jstr(env, S->docs[id].text, S->docs[id].xlen);
}
J(jlong, ATIRE_1API_1server_1list_1term_1_1SWIG_10)(SRV, jstring query, jint mode)
{
    free(S->lq);
    S->lq = cstr(env, query);
    S->lmode = mode; S->lpos = S->lrank = 0;
    if (!S->running) { ANT_error_code = 503; S->lpos = S->ndocs; return 0; }
    ANT_error_code = 200;
    return (jlong)(intptr_t)next_listed(S);
}
J(jlong, ATIRE_1API_1server_1next_1term_1_1SWIG_11)(SRV) { return S->lq ? (jlong)(intptr_t)next_listed(S) : 0; }
J(void, ATIRE_1API_1server_1set_1outchannel)(SRV, jint ch) { S->outchannel = ch; }
J(jstring, ATIRE_1API_1server_1get_1outchannel_1content)(SRV)
{
    jstring r = jstr(env, S->out ? S->out : "", S->outlen);
    free(S->out); S->out = NULL; S->outlen = 0;
    return r;
}

J(void, delete_1ATIRE_1API_1result)(JNIEnv *env, jclass c, jlong p) { free(R->snippet); free(R->document_name); free(R); }
#define RES JNIEnv *env, jclass c, jlong p, jobject o
J(jint, ATIRE_1API_1result_1rank_1get)(RES) { return R->rank; }
J(jint, ATIRE_1API_1result_1docid_1get)(RES) { return R->docid; }
J(jfloat, ATIRE_1API_1result_1rsv_1get)(RES) { return R->rsv; }
J(jstring, ATIRE_1API_1result_1title_1get)(RES) { return jstr(env, R->title, strlen(R->title)); }
J(jstring, ATIRE_1API_1result_1snippet_1get)(RES) { return R->snippet ? jstr(env, R->snippet, strlen(R->snippet)) : NULL; }
J(jstring, ATIRE_1API_1result_1document_1name_1get)(RES) { return jstr(env, R->document_name, strlen(R->document_name)); }
J(jint, ATIRE_1API_1result_1MAX_1TITLE_1LENGTH_1get)(JNIEnv *env, jclass c) { return MAX_TITLE_LENGTH; }
J(jint, ANT_1error_1code_1get)(JNIEnv *env, jclass c) { return ANT_error_code; }
