// Stand-in for the User Messaging Platform's consent request parameters (the consent SDK is not
// served here). The app sets none, so it holds nothing.
package consentform;

public final class ConsentRequest {
}
