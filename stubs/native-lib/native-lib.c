/*
 * Stand-in for the app's native TLS library "native-lib", which is not to be had. It exports the
 * native methods of com.norleto.fortconnect.extern.NativeTLSBridge, with the argument meanings
 * that TLSBridge gives them, and speaks a plain line protocol to the tunnel endpoint stand-in:
 * one line out (the ticket or exchange code), the endpoint's answer back until it closes.
 * Certificates are handled with OpenSSL's libcrypto.
 */
#include <jni.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include <openssl/pem.h>
#include <openssl/x509.h>
#include <openssl/x509_vfy.h>

/* What a bridge handle points to. */
struct bridge_state {
    int tunnels_up;
};

static void report(JNIEnv *env, jobject handler, const char *state) {
    if (handler == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, handler);
    jmethodID method = (*env)->GetMethodID(env, cls, "onStatusUpdate", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, handler, method, (*env)->NewStringUTF(env, state));
}

/* Connects to ip:port and sends line with a newline; gives the socket, or -1. */
static int send_line(const char *ip, int port, const char *line) {
    struct addrinfo hints = {0}, *address;
    char service[16];
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(ip, service, &hints, &address) != 0) {
        return -1;
    }
    int fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
    if (fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) != 0) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(address);
    if (fd >= 0 && (write(fd, line, strlen(line)) < 0 || write(fd, "\n", 1) != 1)) {
        close(fd);
        fd = -1;
    }
    return fd;
}

/* Reads until the peer closes, then closes the socket; gives a NUL-terminated buffer. */
static char *read_answer(int fd) {
    size_t size = 0, capacity = 4096;
    char *buffer = malloc(capacity);
    ssize_t n;
    while ((n = read(fd, buffer + size, capacity - size - 1)) > 0) {
        size += n;
        if (capacity - size < 2) {
            capacity *= 2;
            buffer = realloc(buffer, capacity);
        }
    }
    close(fd);
    buffer[size] = '\0';
    return buffer;
}

/* Copies the next PEM block at or after *cursor and moves the cursor past it; NULL if none. */
static char *next_pem(const char **cursor) {
    const char *begin = strstr(*cursor, "-----BEGIN ");
    const char *end = begin ? strstr(begin, "-----END ") : NULL;
    end = end ? strstr(end + 9, "-----") : NULL;
    if (end == NULL) {
        return NULL;
    }
    end += 5;
    *cursor = end;
    size_t length = end - begin;
    char *block = malloc(length + 2);
    memcpy(block, begin, length);
    strcpy(block + length, "\n");
    return block;
}

static X509 *read_certificate(const char *pem) {
    BIO *bio = BIO_new_mem_buf(pem, -1);
    X509 *certificate = PEM_read_bio_X509(bio, NULL, NULL, NULL);
    BIO_free(bio);
    return certificate;
}

JNIEXPORT jboolean JNICALL
Java_com_norleto_fortconnect_extern_NativeTLSBridge_HelloLink(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_norleto_fortconnect_extern_NativeTLSBridge_create(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct bridge_state));
}

JNIEXPORT void JNICALL
Java_com_norleto_fortconnect_extern_NativeTLSBridge_delete(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jobject JNICALL
Java_com_norleto_fortconnect_extern_NativeTLSBridge_createTunnel(JNIEnv *env, jobject self, jlong handle,
        jstring ip, jint port, jstring clientTicket, jobject handler) {
    report(env, handler, "PRIMING");
    const char *cip = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *ticket = (*env)->GetStringUTFChars(env, clientTicket, NULL);
    int fd = send_line(cip, port, ticket);
    (*env)->ReleaseStringUTFChars(env, ip, cip);
    (*env)->ReleaseStringUTFChars(env, clientTicket, ticket);
    if (fd < 0) {
        return NULL;
    }
    report(env, handler, "TICKETSENT");

    char *answer = read_answer(fd);
    const char *cursor = answer;
    char *x509 = next_pem(&cursor);
    char *key = x509 ? next_pem(&cursor) : NULL;
    char *ca = key ? next_pem(&cursor) : NULL;
    jobject identity = NULL;
    if (ca != NULL) {
        jclass cls = (*env)->FindClass(env, "com/norleto/fortconnect/extern/data/TunnelIdentity");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        identity = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, x509),
                (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ca));
    }
    free(x509);
    free(key);
    free(ca);
    free(answer);
    return identity;
}

JNIEXPORT jstring JNICALL
Java_com_norleto_fortconnect_extern_NativeTLSBridge_getHashFromPEM(JNIEnv *env, jobject self, jstring pem) {
    if (pem == NULL) {
        return NULL;
    }
    const char *cpem = (*env)->GetStringUTFChars(env, pem, NULL);
    X509 *certificate = read_certificate(cpem);
    (*env)->ReleaseStringUTFChars(env, pem, cpem);
    if (certificate == NULL) {
        return NULL;
    }
    char hash[16];
    snprintf(hash, sizeof hash, "%08lx", X509_subject_name_hash(certificate));
    X509_free(certificate);
    return (*env)->NewStringUTF(env, hash);
}

JNIEXPORT void JNICALL
Java_com_norleto_fortconnect_extern_NativeTLSBridge_activateTunnel(JNIEnv *env, jobject self, jlong handle,
        jobject identity, jstring idDir, jstring ip, jint port, jstring tlsExchangeCode, jint linkTuning) {
    struct bridge_state *state = (struct bridge_state *) (intptr_t) handle;
    jclass cls = (*env)->GetObjectClass(env, identity);
    jstring pem = (*env)->GetObjectField(env, identity,
            (*env)->GetFieldID(env, cls, "x509PEM", "Ljava/lang/String;"));
    const char *cpem = pem ? (*env)->GetStringUTFChars(env, pem, NULL) : NULL;
    X509 *certificate = cpem ? read_certificate(cpem) : NULL;
    if (cpem != NULL) {
        (*env)->ReleaseStringUTFChars(env, pem, cpem);
    }
    if (certificate == NULL) {
        fprintf(stderr, "native-lib: tunnel not up: the identity holds no certificate\n");
        return;
    }

    /* The CA is looked up in idDir by its subject-name hash, as <hash>.0. */
    const char *dir = (*env)->GetStringUTFChars(env, idDir, NULL);
    X509_STORE *store = X509_STORE_new();
    X509_LOOKUP_add_dir(X509_STORE_add_lookup(store, X509_LOOKUP_hash_dir()), dir, X509_FILETYPE_PEM);
    X509_STORE_CTX *context = X509_STORE_CTX_new();
    X509_STORE_CTX_init(context, store, certificate, NULL);
    int verified = X509_verify_cert(context) == 1;
    const char *why = verified ? NULL : X509_verify_cert_error_string(X509_STORE_CTX_get_error(context));
    X509_STORE_CTX_free(context);
    X509_STORE_free(store);
    X509_free(certificate);
    (*env)->ReleaseStringUTFChars(env, idDir, dir);
    if (!verified) {
        fprintf(stderr, "native-lib: tunnel not up: certificate not verified: %s\n", why);
        return;
    }

    const char *cip = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *code = (*env)->GetStringUTFChars(env, tlsExchangeCode, NULL);
    int fd = send_line(cip, port, code);
    if (fd < 0) {
        fprintf(stderr, "native-lib: tunnel not up: no connection to %s:%d\n", cip, port);
    } else {
        char *answer = read_answer(fd);
        if (answer[0] == '\0') {
            fprintf(stderr, "native-lib: tunnel not up: %s:%d refused the exchange code\n", cip, port);
        } else {
            state->tunnels_up++;
            fprintf(stderr, "native-lib: tunnel up to %s:%d (%d so far)\n", cip, port, state->tunnels_up);
        }
        free(answer);
    }
    (*env)->ReleaseStringUTFChars(env, ip, cip);
    (*env)->ReleaseStringUTFChars(env, tlsExchangeCode, code);
}
