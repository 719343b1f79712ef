/* Stands in for the app's native library libjp_tokenizer (JNI side of com.draretra.jp_tokenizer.JpTokenizer), handing the work on to MeCab. */
#include <jni.h>
#include <mecab.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The handle behind JpTokenizer.tokenizerPtr: a MeCab model and its tagger (one lattice per call). */
typedef struct {
    mecab_model_t *model;
    mecab_t *tagger;
} tokenizer;

/* Tokens in UTF-8, in text order. */
typedef struct {
    char *surface, *pos, *reading;
    int user;
} token;

typedef struct {
    token *items;
    size_t count, cap;
} token_list;

/* Part of speech given to user-dictionary entries: an item has no part of speech of its own, so it is given 名詞. */
static const char USER_POS[] = "名詞";

static char *copy_str(const char *s, size_t len) {
    char *r = malloc(len + 1);
    memcpy(r, s, len);
    r[len] = 0;
    return r;
}

static void add_token(token_list *l, char *surface, char *pos, char *reading, int user) {
    if (l->count == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 16;
        l->items = realloc(l->items, l->cap * sizeof(token));
    }
    l->items[l->count++] = (token){surface, pos, reading, user};
}

static void free_tokens(token_list *l) {
    for (size_t i = 0; i < l->count; i++) {
        free(l->items[i].surface);
        free(l->items[i].pos);
        free(l->items[i].reading);
    }
    free(l->items);
    l->items = NULL;
    l->count = l->cap = 0;
}

/* UTF-16 (Java chars) to standard UTF-8, for MeCab. */
static char *utf16_to_utf8(const jchar *s, size_t n, size_t *out_len) {
    char *r = malloc(n * 3 + 1), *p = r;
    for (size_t i = 0; i < n; i++) {
        uint32_t c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        if (c < 0x80) {
            *p++ = (char)c;
        } else if (c < 0x800) {
            *p++ = (char)(0xC0 | c >> 6);
            *p++ = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *p++ = (char)(0xE0 | c >> 12);
            *p++ = (char)(0x80 | (c >> 6 & 0x3F));
            *p++ = (char)(0x80 | (c & 0x3F));
        } else {
            *p++ = (char)(0xF0 | c >> 18);
            *p++ = (char)(0x80 | (c >> 12 & 0x3F));
            *p++ = (char)(0x80 | (c >> 6 & 0x3F));
            *p++ = (char)(0x80 | (c & 0x3F));
        }
    }
    *p = 0;
    *out_len = (size_t)(p - r);
    return r;
}

/* Standard UTF-8 to a Java string (NewStringUTF wants modified UTF-8, which differs above U+FFFF). */
static jstring new_string(JNIEnv *env, const char *s) {
    size_t n = strlen(s), k = 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    for (size_t i = 0; i < n;) {
        unsigned char b = (unsigned char)s[i];
        uint32_t c;
        int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
        c = extra == 3 ? b & 0x07 : extra == 2 ? b & 0x0F : extra == 1 ? b & 0x1F : b;
        for (i++; extra > 0 && i < n; extra--, i++) c = c << 6 | ((unsigned char)s[i] & 0x3F);
        if (c >= 0x10000) {
            c -= 0x10000;
            u[k++] = (jchar)(0xD800 + (c >> 10));
            u[k++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else {
            u[k++] = (jchar)c;
        }
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

/* Field `index` of a MeCab feature string (comma-separated), or NULL when absent or "*". */
static char *feature_field(const char *feature, int index) {
    const char *p = feature;
    for (int i = 0; i < index; i++) {
        p = strchr(p, ',');
        if (!p) return NULL;
        p++;
    }
    size_t len = strcspn(p, ",");
    if (len == 0 || (len == 1 && *p == '*')) return NULL;
    return copy_str(p, len);
}

/* Tokenizes UTF-8 text with MeCab into `out`; returns NULL or MeCab's error message. */
static const char *mecab_tokens(tokenizer *t, const char *text, size_t len, token_list *out) {
    static char error[256];
    if (len == 0) return NULL;
    mecab_lattice_t *lattice = mecab_model_new_lattice(t->model);
    mecab_lattice_set_sentence2(lattice, text, len);
    if (!mecab_parse_lattice(t->tagger, lattice)) {
        strncpy(error, mecab_lattice_strerror(lattice), sizeof error - 1);
        mecab_lattice_destroy(lattice);
        return error;
    }
    for (const mecab_node_t *n = mecab_lattice_get_bos_node(lattice)->next; n && n->stat != MECAB_EOS_NODE; n = n->next) {
        char *surface = copy_str(n->surface, n->length);
        char *pos = feature_field(n->feature, 0);
        /* IPA dictionary: field 7 is the reading; unknown words have none and keep their surface. */
        char *reading = feature_field(n->feature, 7);
        add_token(out, surface, pos ? pos : copy_str("", 0), reading ? reading : copy_str(surface, n->length), 0);
    }
    mecab_lattice_destroy(lattice);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_draretra_jp_1tokenizer_JpTokenizer_createTokenizer(JNIEnv *env, jobject self) {
    /* An empty argument makes MeCab read its rc file (/etc/mecabrc) for the installed dictionary. */
    mecab_model_t *model = mecab_model_new2("");
    if (!model) return 0;
    mecab_t *tagger = mecab_model_new_tagger(model);
    if (!tagger) {
        mecab_model_destroy(model);
        return 0;
    }
    tokenizer *t = malloc(sizeof *t);
    t->model = model;
    t->tagger = tagger;
    return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL Java_com_draretra_jp_1tokenizer_JpTokenizer_destroyTokenizer(JNIEnv *env, jobject self, jlong ptr) {
    tokenizer *t = (tokenizer *)(intptr_t)ptr;
    if (!t) return;
    mecab_destroy(t->tagger);
    mecab_model_destroy(t->model);
    free(t);
}

static int is_kana(uint32_t c) {
    return (c >= 0x3040 && c <= 0x30FF) || (c >= 0x31F0 && c <= 0x31FF) || (c >= 0xFF66 && c <= 0xFF9F);
}

static int is_kanji(uint32_t c) {
    return (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)
        || (c >= 0x20000 && c <= 0x3134F);
}

static int is_hangul(uint32_t c) {
    return (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F) || (c >= 0xA960 && c <= 0xA97F)
        || (c >= 0xAC00 && c <= 0xD7FF);
}

/* Japanese: the text holds kana, or kanji and no hangul. */
JNIEXPORT jboolean JNICALL Java_com_draretra_jp_1tokenizer_JpTokenizer_isJapaneseNative(JNIEnv *env, jobject self, jstring text) {
    if (!text) return JNI_FALSE;
    jsize n = (*env)->GetStringLength(env, text);
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    int kana = 0, kanji = 0, hangul = 0;
    for (jsize i = 0; i < n && !kana; i++) {
        uint32_t c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        kana |= is_kana(c);
        kanji |= is_kanji(c);
        hangul |= is_hangul(c);
    }
    (*env)->ReleaseStringChars(env, text, s);
    return kana || (kanji && !hangul) ? JNI_TRUE : JNI_FALSE;
}

/* MeCab-tokenizes text[from, to) into `out`; returns NULL or MeCab's error message. */
static const char *segment_tokens(tokenizer *t, const jchar *text, jsize from, jsize to, token_list *out) {
    size_t len;
    char *utf8 = utf16_to_utf8(text + from, (size_t)(to - from), &len);
    const char *error = mecab_tokens(t, utf8, len, out);
    free(utf8);
    return error;
}

/*
 * The items (strings: user-dictionary entries) come out whole as JPToken(surface, pos, reading, true), the longest
 * one wherever several start at the same place; the text around them goes through MeCab. Returns JPToken[].
 */
JNIEXPORT jobjectArray JNICALL Java_com_draretra_jp_1tokenizer_JpTokenizer_tokenizeWithPreTokenizedNative(
        JNIEnv *env, jobject self, jobjectArray items, jstring text) {
    jclass self_class = (*env)->GetObjectClass(env, self);
    jfieldID ptr_field = (*env)->GetFieldID(env, self_class, "tokenizerPtr", "J");
    tokenizer *t = (tokenizer *)(intptr_t)(*env)->GetLongField(env, self, ptr_field);
    if (!text) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "inputText");
        return NULL;
    }

    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jsize item_count = items ? (*env)->GetArrayLength(env, items) : 0;
    jchar **item_chars = calloc(item_count ? item_count : 1, sizeof(jchar *));
    jsize *item_lens = calloc(item_count ? item_count : 1, sizeof(jsize));
    for (jsize k = 0; k < item_count; k++) {
        jobject item = (*env)->GetObjectArrayElement(env, items, k);
        if (item && (*env)->IsInstanceOf(env, item, string_class)) {
            item_lens[k] = (*env)->GetStringLength(env, item);
            item_chars[k] = malloc((item_lens[k] + 1) * sizeof(jchar));
            (*env)->GetStringRegion(env, item, 0, item_lens[k], item_chars[k]);
        }
        (*env)->DeleteLocalRef(env, item);
    }

    jsize n = (*env)->GetStringLength(env, text);
    jchar *s = malloc((n + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, text, 0, n, s);

    token_list tokens = {0};
    const char *error = NULL;
    jsize start = 0;
    for (jsize i = 0; i < n && !error;) {
        jsize best = -1;
        for (jsize k = 0; k < item_count; k++) {
            jsize len = item_lens[k];
            if (len > 0 && len <= n - i && (best < 0 || len > item_lens[best])
                    && memcmp(s + i, item_chars[k], len * sizeof(jchar)) == 0)
                best = k;
        }
        if (best < 0) {
            i++;
            continue;
        }
        error = segment_tokens(t, s, start, i, &tokens);
        if (error) break;
        /* The entry's reading: the readings MeCab gives its parts, joined. */
        token_list parts = {0};
        error = segment_tokens(t, s, i, i + item_lens[best], &parts);
        size_t reading_len = 0;
        for (size_t p = 0; p < parts.count; p++) reading_len += strlen(parts.items[p].reading);
        char *reading = malloc(reading_len + 1);
        reading[0] = 0;
        for (size_t p = 0; p < parts.count; p++) strcat(reading, parts.items[p].reading);
        free_tokens(&parts);
        size_t surface_len;
        char *surface = utf16_to_utf8(s + i, (size_t)item_lens[best], &surface_len);
        add_token(&tokens, surface, copy_str(USER_POS, strlen(USER_POS)), reading, 1);
        i += item_lens[best];
        start = i;
    }
    if (!error) error = segment_tokens(t, s, start, n, &tokens);

    jobjectArray result = NULL;
    if (error) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), error);
    } else {
        jclass token_class = (*env)->FindClass(env, "com/draretra/jp_tokenizer/JPToken");
        jmethodID init = (*env)->GetMethodID(env, token_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V");
        result = (*env)->NewObjectArray(env, (jsize)tokens.count, token_class, NULL);
        for (size_t k = 0; k < tokens.count; k++) {
            token *tk = &tokens.items[k];
            jstring surface = new_string(env, tk->surface), pos = new_string(env, tk->pos), reading = new_string(env, tk->reading);
            jobject obj = (*env)->NewObject(env, token_class, init, surface, pos, reading, tk->user ? JNI_TRUE : JNI_FALSE);
            (*env)->SetObjectArrayElement(env, result, (jsize)k, obj);
            (*env)->DeleteLocalRef(env, obj);
            (*env)->DeleteLocalRef(env, surface);
            (*env)->DeleteLocalRef(env, pos);
            (*env)->DeleteLocalRef(env, reading);
        }
    }

    free_tokens(&tokens);
    free(s);
    for (jsize k = 0; k < item_count; k++) free(item_chars[k]);
    free(item_chars);
    free(item_lens);
    return result;
}
