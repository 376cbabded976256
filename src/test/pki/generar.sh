#!/usr/bin/env bash
# Genera el material de claves de las pruebas en el directorio indicado (por defecto target/pki):
# una CA raíz, titulares (válido, sólo firma de aplicación, revocado, caducado, sin uso de clave),
# un autofirmado del titular, un respondedor OCSP delegado, la TSA y su configuración de `openssl ts` (ca.cnf, sección tsa), los
# .p12 en formato heredado (el único que lee BC 1.38), la tarjeta, la CRL y el índice del
# respondedor OCSP (index.txt, con la raíz).
set -euo pipefail
DIR=${1:-target/pki}
[ -f "$DIR/listo" ] && exit 0
rm -rf "$DIR"; mkdir -p "$DIR/nuevos"; cd "$DIR"
touch index.txt; echo 1000 > serial; echo 1000 > crlnumber
cat > ca.cnf <<'CNF'
[ ca ]
default_ca = pruebas
[ pruebas ]
dir = .
database = index.txt
serial = serial
crlnumber = crlnumber
new_certs_dir = nuevos
default_md = sha1
default_days = 3650
default_crl_days = 3650
policy = libre
unique_subject = no
copy_extensions = none
[ libre ]
countryName = optional
organizationName = optional
organizationalUnitName = optional
commonName = supplied
[ req ]
distinguished_name = dn
prompt = no
string_mask = nombstr
[ dn ]
CN = x
[ v3_ca ]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
certificatePolicies = 1.3.6.1.4.1.8149.3.2.1.1.1.0
[ usuario ]
keyUsage = critical,digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment
subjectAltName = email:juan@ejemplo.es,dirName:titular
certificatePolicies = 1.3.6.1.4.1.8149.3.7.1.0
[ aplicacion ]
keyUsage = critical,digitalSignature
subjectAltName = email:app@ejemplo.es,dirName:titular
certificatePolicies = 1.3.6.1.4.1.8149.3.2.1.4.1.0
[ titular ]
serialNumber = 12345678Z
title = Juan|Garcia|Lopez
[ sinuso ]
basicConstraints = CA:FALSE
[ respondedor ]
keyUsage = critical,digitalSignature
extendedKeyUsage = OCSPSigning
[ sellado ]
keyUsage = critical,digitalSignature,nonRepudiation
extendedKeyUsage = critical,timeStamping
[ tsa ]
default_tsa = tsa_pruebas
[ tsa_pruebas ]
dir = .
serial = tsaserial
signer_cert = tsa.pem
signer_key = tsa.key
signer_digest = sha1
certs = tsa.pem
default_policy = 1.2.3.4.1
digests = sha1, sha256
accuracy = secs:1
ordering = no
tsa_name = no
ess_cert_id_chain = no
ess_cert_id_alg = sha1
CNF
echo 01 > tsaserial
sujeto() { echo "/C=ES/O=Generalitat/OU=$1/CN=$2"; }
emitir() { # nombre, OU, CN, extensiones, [opciones de ca]
  openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "$(sujeto "$2" "$3")" -out "$1.csr" -config ca.cnf 2>/dev/null
  openssl ca -batch -config ca.cnf -cert ca.pem -keyfile ca.key -extensions "$4" -in "$1.csr" -out "$1.pem" "${@:5}" 2>/dev/null
  openssl x509 -in "$1.pem" -outform DER -out "$1.der"
  openssl pkcs12 -export -legacy -inkey "$1.key" -in "$1.pem" -name "$1" -passout pass:clave -out "$1.p12"
}
openssl req -new -newkey rsa:2048 -nodes -keyout ca.key -subj "$(sujeto PKI "CA Pruebas")" -out ca.csr -config ca.cnf 2>/dev/null
# El nombre de la CA queda en PrintableString (-preserveDN), no en el UTF8String de openssl ca
openssl ca -batch -selfsign -preserveDN -config ca.cnf -keyfile ca.key -extensions v3_ca -in ca.csr -out ca.pem 2>/dev/null
openssl x509 -in ca.pem -outform DER -out ca.der
emitir usuario Ciudadanos "Juan Garcia Lopez" usuario
emitir aplicacion Aplicaciones "Aplicacion Pruebas" aplicacion
emitir revocado Ciudadanos "Ana Revocada Ruiz" usuario
emitir caducado Ciudadanos "Luis Caducado Gil" usuario -startdate 20200101000000Z -enddate 20210101000000Z
emitir tsa Servicios "TSA Pruebas" sellado
emitir sinuso Ciudadanos "Eva Sin Uso" sinuso
emitir respondedor Servicios "OCSP Pruebas" respondedor
# Un certificado autofirmado del titular: su emisor es la entrada del titular, sin cACertificate
openssl req -x509 -new -key usuario.key -subj "$(sujeto Ciudadanos "Juan Garcia Lopez")" -days 3650 -config ca.cnf -outform DER -out autofirmado.der
# La tarjeta del sustituto de IdeasCrypt: un PKCS#12 del titular con el PIN como contraseña
openssl pkcs12 -export -legacy -inkey usuario.key -in usuario.pem -passout pass:1234 -out tarjeta.dll
openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -revoke revocado.pem 2>/dev/null
openssl ca -gencrl -config ca.cnf -cert ca.pem -keyfile ca.key -out ca.crl.pem 2>/dev/null
openssl crl -in ca.crl.pem -outform DER -out ca.crl
touch listo
