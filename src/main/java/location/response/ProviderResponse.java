package location.response;

/**
 * The provider a location request is answered by (LocationParams.ProviderHolder).
 */
public class ProviderResponse {
}
