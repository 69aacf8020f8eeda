// Stands in for Credential Manager: the exceptions that its calls throw.
package androidx.credentials.exceptions

abstract class CreateCredentialException(message: String?) : Exception(message)

class CreateCredentialCancellationException(message: String?) : CreateCredentialException(message)

class CreateCredentialCustomException(message: String?) : CreateCredentialException(message)

class CreateCredentialInterruptedException(message: String?) : CreateCredentialException(message)

class CreateCredentialProviderConfigurationException(message: String?) :
  CreateCredentialException(message)

class CreateCredentialUnknownException(message: String?) : CreateCredentialException(message)

/**
 * Abstract in Credential Manager, thrown there as subclasses; concrete here.
 */
class GetCredentialException(message: String?) : Exception(message)
