/*
 * Runs several independent calls into library helpers, each on fixed input built right here, and
 * prints each result to standard output. The calls share no state, so their order does not matter
 * and any one can be removed on its own. The values shown come from the helpers' own rules, which
 * this class only feeds with input.
 */
import java.util.Arrays;
import java.util.Map;

import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.environment.ServiceBinding;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.utils.IpExtractor;
import com.sap.cds.services.utils.LocaleUtils;
import com.sap.cds.services.utils.TemporalRangeUtils;
import com.sap.cds.services.utils.environment.VcapServicesParser;
import com.sap.cds.services.utils.messaging.MessagingUtils;
import com.sap.cds.services.utils.path.UrlPathUtil;
import com.sap.cds.services.utils.path.UrlResourcePathBuilder;

/**
 * Calls a few jobs of the library on its own input and prints what they return.
 */
public class Example {

	public static void main(String[] args) {
		LocaleUtils locales = new LocaleUtils(new CdsProperties());
		// The Accept-Language value carries a quality weight on its first tag, so the helper gets
		// a weighted list rather than a single tag; the other three arguments are null.
		System.out.println("locale of 'fr-CA;q=0.9,de': " + locales.getLocale(null, "fr-CA;q=0.9,de", null, null));
		// Only the third argument is set here, so the helper sees a sap-language value with no
		// header and no other source.
		System.out.println("locale of sap-language '1Q': " + locales.getLocale(null, null, "1Q", null));

		System.out.println("valid from/to: " + Arrays.toString(
				TemporalRangeUtils.getTemporalRanges("2024-01-01", "2024-12-31T12:00:00Z", null)));

		// The forwarding header lists two comma-separated addresses, so the printed client address
		// is whichever one the extractor's rule picks from that list.
		ParameterInfo request = ParameterInfo.create(Map.of("X-Forwarded-For", "203.0.113.7, 10.0.0.1"));
		System.out.println("client ip: " + IpExtractor.getClientIp(request));

		System.out.println("queue name: " + MessagingUtils.getQueueName("my.bookshop.Messaging",
				new ApplicationInfo("bookshop", "4711")));

		// Both path pieces carry slashes at their ends, so the printed path shows how the builder
		// joins such pieces when recursive is switched on.
		System.out.println("path: " + UrlResourcePathBuilder.path("/api/", "/books").recursive().build().getPath());
		System.out.println("HTTP method of UPDATE: " + UrlPathUtil.cdsEvent2HttpMethod("UPDATE"));

		// A VCAP_SERVICES-shaped JSON with one binding under the service key messaging; the loop
		// prints name, service, plan and credentials of every binding the parser returns.
		String vcap = "{\"messaging\":[{\"name\":\"em\",\"plan\":\"default\",\"credentials\":{\"url\":\"https://broker\"}}]}";
		for (ServiceBinding binding : VcapServicesParser.getServiceBindings(vcap)) {
			System.out.println("binding: " + binding.getName() + " of " + binding.getService() + ", plan "
					+ binding.getServicePlan() + ", credentials " + binding.getCredentials());
		}
	}

}
