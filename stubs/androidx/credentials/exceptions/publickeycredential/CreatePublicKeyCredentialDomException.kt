// Stands in for Credential Manager: a passkey creation that fails with a WebAuthn DOM error.
package androidx.credentials.exceptions.publickeycredential

import androidx.credentials.exceptions.CreateCredentialException

class CreatePublicKeyCredentialDomException(val domError: String, message: String?) :
  CreateCredentialException(message)
