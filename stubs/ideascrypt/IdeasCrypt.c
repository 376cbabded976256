/*
 * STAND-IN for IdeasCrypt's native library (libIdeasCrypt.so), the bridge to a smart card or a
 * PKCS#11 token. It is not the real library and talks to no device: the "card" is a PKCS#12 file
 * named by the path given to abrirDispositivo (a PKCS11_i setting, ending in .dll) and the PIN is
 * its password. Only the natives that gva.ideas calls are written; the work is done with OpenSSL.
 * Build: stubs/ideascrypt/construir.sh DIR (gcc, libssl-dev, a JDK).
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/provider.h>
#include <openssl/x509.h>

/* Errores que devuelve obtenerUltimoError */
#define OK 0
#define ERROR_SIN_TARJETA 1
#define ERROR_FICHERO 2
#define ERROR_PIN 3
#define ERROR_OPERACION 4
#define ERROR_FORMATO 5

/* Estado de la tarjeta que abre cada objeto IdeasCrypt */
typedef struct {
  jweak obj;
  int ultimoError;
  char ruta[4096];
  char pin[256];
  EVP_PKEY *clave;
  X509 *cert;
} Tarjeta;

static Tarjeta gTarjetas[64];

static void cerrar(Tarjeta *t) {
  EVP_PKEY_free(t->clave);
  X509_free(t->cert);
  t->clave = NULL;
  t->cert = NULL;
}

/* La tarjeta del objeto; un objeto nuevo ocupa un hueco libre o de un objeto ya recogido */
static Tarjeta *tarjeta(JNIEnv *env, jobject obj) {
  Tarjeta *lObjLibre = NULL;
  for (int i = 0; i < 64; i++) {
    Tarjeta *t = &gTarjetas[i];
    if (t->obj != NULL && (*env)->IsSameObject(env, t->obj, obj)) {
      return t;
    }
    if (lObjLibre == NULL && (t->obj == NULL || (*env)->IsSameObject(env, t->obj, NULL))) {
      lObjLibre = t;
    }
  }
  if (lObjLibre == NULL) {
    lObjLibre = &gTarjetas[0];
  }
  if (lObjLibre->obj != NULL) {
    (*env)->DeleteWeakGlobalRef(env, lObjLibre->obj);
  }
  cerrar(lObjLibre);
  memset(lObjLibre, 0, sizeof *lObjLibre);
  lObjLibre->obj = (*env)->NewWeakGlobalRef(env, obj);
  return lObjLibre;
}

static jbyteArray aBytesJava(JNIEnv *env, const unsigned char *pBytDatos, int pIntLongitud) {
  jbyteArray lObjRes = (*env)->NewByteArray(env, pIntLongitud);
  (*env)->SetByteArrayRegion(env, lObjRes, 0, pIntLongitud, (const jbyte *) pBytDatos);
  return lObjRes;
}

static jbyteArray fallo(Tarjeta *t, int pIntError) {
  t->ultimoError = pIntError;
  return NULL;
}

JNIEXPORT jint JNICALL Java_gva_ideas_IdeasCrypt_abrirDispositivo(JNIEnv *env, jobject obj, jstring pStrDispositivo, jstring pStrPIN) {
  Tarjeta *t = tarjeta(env, obj);
  /* Los .p12 heredados (RC2) necesitan el proveedor legacy */
  OSSL_PROVIDER_load(NULL, "legacy");
  OSSL_PROVIDER_load(NULL, "default");
  cerrar(t);
  const char *lStrRuta = (*env)->GetStringUTFChars(env, pStrDispositivo, NULL);
  const char *lStrPIN = (*env)->GetStringUTFChars(env, pStrPIN, NULL);
  snprintf(t->ruta, sizeof t->ruta, "%s", lStrRuta);
  snprintf(t->pin, sizeof t->pin, "%s", lStrPIN);
  (*env)->ReleaseStringUTFChars(env, pStrDispositivo, lStrRuta);
  (*env)->ReleaseStringUTFChars(env, pStrPIN, lStrPIN);

  BIO *lObjFichero = BIO_new_file(t->ruta, "rb");
  if (lObjFichero == NULL) {
    return t->ultimoError = ERROR_FICHERO;
  }
  PKCS12 *lObjP12 = d2i_PKCS12_bio(lObjFichero, NULL);
  BIO_free(lObjFichero);
  if (lObjP12 == NULL) {
    return t->ultimoError = ERROR_FORMATO;
  }
  int lIntOK = PKCS12_parse(lObjP12, t->pin, &t->clave, &t->cert, NULL);
  PKCS12_free(lObjP12);
  if (!lIntOK || t->clave == NULL || t->cert == NULL) {
    cerrar(t);
    return t->ultimoError = ERROR_PIN;
  }
  return t->ultimoError = OK;
}

JNIEXPORT jint JNICALL Java_gva_ideas_IdeasCrypt_cerrarDispositivo(JNIEnv *env, jobject obj) {
  Tarjeta *t = tarjeta(env, obj);
  cerrar(t);
  return t->ultimoError = OK;
}

JNIEXPORT jint JNICALL Java_gva_ideas_IdeasCrypt_obtenerUltimoError(JNIEnv *env, jobject obj) {
  Tarjeta *t = tarjeta(env, obj);
  return t->ultimoError;
}

static jbyteArray certificado(JNIEnv *env, Tarjeta *t) {
  if (t->cert == NULL) {
    return fallo(t, ERROR_SIN_TARJETA);
  }
  unsigned char *lBytDER = NULL;
  int lIntLongitud = i2d_X509(t->cert, &lBytDER);
  jbyteArray lObjRes = aBytesJava(env, lBytDER, lIntLongitud);
  OPENSSL_free(lBytDER);
  t->ultimoError = OK;
  return lObjRes;
}

/* La tarjeta de pruebas tiene un único certificado para firma y cifrado */
JNIEXPORT jbyteArray JNICALL Java_gva_ideas_IdeasCrypt_getCertificadoFirma(JNIEnv *env, jobject obj) {
  return certificado(env, tarjeta(env, obj));
}

JNIEXPORT jbyteArray JNICALL Java_gva_ideas_IdeasCrypt_getCertificadoCifrado(JNIEnv *env, jobject obj) {
  return certificado(env, tarjeta(env, obj));
}

/*
 * Firma SHA-1 con RSA de los datos y la devuelve como SignerInfo PKCS#7 en DER, sin atributos
 * autenticados: version, issuerAndSerialNumber, digestAlgorithm, digestEncryptionAlgorithm,
 * encryptedDigest.
 */
JNIEXPORT jbyteArray JNICALL Java_gva_ideas_IdeasCrypt_firmar(JNIEnv *env, jobject obj, jbyteArray pBytDatos, jint pIntDigest) {
  Tarjeta *t = tarjeta(env, obj);
  if (t->clave == NULL) {
    return fallo(t, ERROR_SIN_TARJETA);
  }
  jsize lIntLongitud = (*env)->GetArrayLength(env, pBytDatos);
  jbyte *lBytDatos = (*env)->GetByteArrayElements(env, pBytDatos, NULL);
  unsigned char lBytFirma[1024];
  size_t lIntFirma = sizeof lBytFirma;
  EVP_MD_CTX *lObjCtx = EVP_MD_CTX_new();
  int lIntOK = EVP_DigestSignInit(lObjCtx, NULL, EVP_sha1(), NULL, t->clave) == 1
      && EVP_DigestSign(lObjCtx, lBytFirma, &lIntFirma, (unsigned char *) lBytDatos, lIntLongitud) == 1;
  EVP_MD_CTX_free(lObjCtx);
  (*env)->ReleaseByteArrayElements(env, pBytDatos, lBytDatos, JNI_ABORT);
  if (!lIntOK) {
    return fallo(t, ERROR_OPERACION);
  }

  PKCS7_SIGNER_INFO *lObjSigner = PKCS7_SIGNER_INFO_new();
  unsigned char *lBytDER = NULL;
  int lIntDER = -1;
  if (PKCS7_SIGNER_INFO_set(lObjSigner, t->cert, t->clave, EVP_sha1())
      && ASN1_OCTET_STRING_set(lObjSigner->enc_digest, lBytFirma, (int) lIntFirma)) {
    lIntDER = i2d_PKCS7_SIGNER_INFO(lObjSigner, &lBytDER);
  }
  PKCS7_SIGNER_INFO_free(lObjSigner);
  if (lIntDER <= 0) {
    return fallo(t, ERROR_OPERACION);
  }
  jbyteArray lObjRes = aBytesJava(env, lBytDER, lIntDER);
  OPENSSL_free(lBytDER);
  t->ultimoError = OK;
  return lObjRes;
}

/* Entra en el elemento DER de la posición p con la etiqueta dada: deja en *pIntLongitud su longitud */
static int entrar(const unsigned char **p, const unsigned char *pFin, int pIntEtiqueta, int pIntClase, long *pIntLongitud) {
  int lIntEtiqueta, lIntClase;
  int lIntRes = ASN1_get_object(p, pIntLongitud, &lIntEtiqueta, &lIntClase, pFin - *p);
  return !(lIntRes & 0x80) && lIntEtiqueta == pIntEtiqueta && lIntClase == pIntClase;
}

/* Salta el elemento DER de la posición p */
static int saltar(const unsigned char **p, const unsigned char *pFin) {
  long lIntLongitud;
  int lIntEtiqueta, lIntClase;
  if (ASN1_get_object(p, &lIntLongitud, &lIntEtiqueta, &lIntClase, pFin - *p) & 0x80) {
    return 0;
  }
  *p += lIntLongitud;
  return 1;
}

/*
 * Descifra: pBytCripted es un ContentInfo EncryptedData (des-ede3-cbc con el IV como parámetro) y
 * pBytDecripted un KeyTransRecipientInfo con la clave de sesión cifrada con la clave de la tarjeta.
 */
JNIEXPORT jbyteArray JNICALL Java_gva_ideas_IdeasCrypt_descifrar(JNIEnv *env, jobject obj, jbyteArray pBytCripted, jbyteArray pBytDecripted, jint pIntTamDescifrado) {
  Tarjeta *t = tarjeta(env, obj);
  if (t->clave == NULL) {
    return fallo(t, ERROR_SIN_TARJETA);
  }
  jsize lIntCMS = (*env)->GetArrayLength(env, pBytCripted);
  jsize lIntInfo = (*env)->GetArrayLength(env, pBytDecripted);
  unsigned char *lBytCMS = malloc(lIntCMS), *lBytInfo = malloc(lIntInfo);
  (*env)->GetByteArrayRegion(env, pBytCripted, 0, lIntCMS, (jbyte *) lBytCMS);
  (*env)->GetByteArrayRegion(env, pBytDecripted, 0, lIntInfo, (jbyte *) lBytInfo);

  long lIntIV = 0, lIntDatos = 0, lIntLlave = 0, lIntAux;
  const unsigned char *lIV = NULL, *lDatos = NULL, *lLlave = NULL;
  const unsigned char *p = lBytCMS, *lFin = lBytCMS + lIntCMS;
  /* ContentInfo { OID, [0] { EncryptedData { INTEGER, EncryptedContentInfo { OID, { OID, IV }, [0] datos } } } } */
  int lIntOK = entrar(&p, lFin, V_ASN1_SEQUENCE, V_ASN1_UNIVERSAL, &lIntAux) && saltar(&p, lFin)
      && entrar(&p, lFin, 0, V_ASN1_CONTEXT_SPECIFIC, &lIntAux)
      && entrar(&p, lFin, V_ASN1_SEQUENCE, V_ASN1_UNIVERSAL, &lIntAux) && saltar(&p, lFin)
      && entrar(&p, lFin, V_ASN1_SEQUENCE, V_ASN1_UNIVERSAL, &lIntAux) && saltar(&p, lFin)
      && entrar(&p, lFin, V_ASN1_SEQUENCE, V_ASN1_UNIVERSAL, &lIntAux) && saltar(&p, lFin)
      && entrar(&p, lFin, V_ASN1_OCTET_STRING, V_ASN1_UNIVERSAL, &lIntIV) && (lIV = p, p += lIntIV, 1)
      && entrar(&p, lFin, 0, V_ASN1_CONTEXT_SPECIFIC, &lIntDatos) && (lDatos = p, 1);
  /* KeyTransRecipientInfo { INTEGER, [0] rid, AlgorithmIdentifier, OCTET STRING clave } */
  p = lBytInfo;
  lFin = lBytInfo + lIntInfo;
  lIntOK = lIntOK && entrar(&p, lFin, V_ASN1_SEQUENCE, V_ASN1_UNIVERSAL, &lIntAux)
      && saltar(&p, lFin) && saltar(&p, lFin) && saltar(&p, lFin)
      && entrar(&p, lFin, V_ASN1_OCTET_STRING, V_ASN1_UNIVERSAL, &lIntLlave) && (lLlave = p, 1)
      && lIntIV == 8;

  unsigned char lBytSesion[512];
  size_t lIntSesion = sizeof lBytSesion;
  unsigned char *lBytClaro = NULL;
  int lIntClaro = 0, lIntFinal = 0;
  if (lIntOK) {
    EVP_PKEY_CTX *lObjCtx = EVP_PKEY_CTX_new(t->clave, NULL);
    lIntOK = EVP_PKEY_decrypt_init(lObjCtx) == 1
        && EVP_PKEY_CTX_set_rsa_padding(lObjCtx, RSA_PKCS1_PADDING) == 1
        && EVP_PKEY_decrypt(lObjCtx, lBytSesion, &lIntSesion, lLlave, lIntLlave) == 1
        && lIntSesion == 24;
    EVP_PKEY_CTX_free(lObjCtx);
  }
  if (lIntOK) {
    lBytClaro = malloc(lIntDatos + 8);
    EVP_CIPHER_CTX *lObjCifrador = EVP_CIPHER_CTX_new();
    lIntOK = EVP_DecryptInit_ex(lObjCifrador, EVP_des_ede3_cbc(), NULL, lBytSesion, lIV) == 1
        && EVP_DecryptUpdate(lObjCifrador, lBytClaro, &lIntClaro, lDatos, (int) lIntDatos) == 1
        && EVP_DecryptFinal_ex(lObjCifrador, lBytClaro + lIntClaro, &lIntFinal) == 1;
    EVP_CIPHER_CTX_free(lObjCifrador);
  }
  jbyteArray lObjRes = lIntOK ? aBytesJava(env, lBytClaro, lIntClaro + lIntFinal) : fallo(t, ERROR_OPERACION);
  if (lIntOK) {
    t->ultimoError = OK;
  }
  free(lBytClaro);
  free(lBytCMS);
  free(lBytInfo);
  return lObjRes;
}

/* Cambia el PIN: reescribe el fichero de la tarjeta protegido con el nuevo */
JNIEXPORT jint JNICALL Java_gva_ideas_IdeasCrypt_cambiarPIN(JNIEnv *env, jobject obj, jstring pStrPINOld, jstring pStrPINNew) {
  Tarjeta *t = tarjeta(env, obj);
  if (t->clave == NULL) {
    return t->ultimoError = ERROR_SIN_TARJETA;
  }
  const char *lStrViejo = (*env)->GetStringUTFChars(env, pStrPINOld, NULL);
  const char *lStrNuevo = (*env)->GetStringUTFChars(env, pStrPINNew, NULL);
  int lIntError = ERROR_PIN;
  if (strcmp(lStrViejo, t->pin) == 0) {
    lIntError = ERROR_FICHERO;
    PKCS12 *lObjP12 = PKCS12_create(lStrNuevo, NULL, t->clave, t->cert, NULL,
        NID_pbe_WithSHA1And3_Key_TripleDES_CBC, NID_pbe_WithSHA1And3_Key_TripleDES_CBC, 0, 0, 0);
    BIO *lObjFichero = lObjP12 ? BIO_new_file(t->ruta, "wb") : NULL;
    if (lObjFichero != NULL && i2d_PKCS12_bio(lObjFichero, lObjP12)) {
      snprintf(t->pin, sizeof t->pin, "%s", lStrNuevo);
      lIntError = OK;
    }
    BIO_free(lObjFichero);
    PKCS12_free(lObjP12);
  }
  (*env)->ReleaseStringUTFChars(env, pStrPINOld, lStrViejo);
  (*env)->ReleaseStringUTFChars(env, pStrPINNew, lStrNuevo);
  return t->ultimoError = lIntError;
}
