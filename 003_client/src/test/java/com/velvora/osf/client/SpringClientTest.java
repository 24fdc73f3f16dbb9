/*
 * Builds an AnnotationConfigApplicationContext by hand. The property map is added first among the
 * property sources before refresh(), so the osf.client.local and osf.client.bean entries are
 * visible when OSFClientSpringConfig creates the clients. Three clients, the annotated default,
 * local and bean, must each echo the body back. Then an @OSFService proxy on local must carry a
 * Loan through the body and back.
 */
package com.velvora.osf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonObject;

/**
 * A Spring context importing OSFClientSpringConfig: clients from @OSFClientConfig and from
 * osf.client.* properties, a bean:// client, and an @OSFService interface proxy.
 */
class SpringClientTest {

	/**
	 * Declares an embedded client named anno and makes it the default, which the test checks
	 * through getDefaultClient.
	 */
	@OSFClientConfig(value = "embedded;clientName=anno", defaultClientName = "anno")
	@Import(OSFClientSpringConfig.class)
	@EnableConfigurationProperties
	static class Config {
	}

	/** The bean that bean://echoBean.echo calls. */
	public static class EchoBean {
		/**
		 * Returns a new message built on the request's own body with code 0, so the bean client
		 * echoes without reaching any OSF service.
		 */
		public ServiceMessage<?> echo(ServiceMessage<?> req) {
			ServiceMessage<Json> res = new ServiceMessage<Json>(req.getBody());
			res.getSysHead().setResponseCode("0");
			return res;
		}
	}

	public interface EchoApi {
		/**
		 * The annotation's name is the service id the proxy calls, the same echo service the
		 * clients use.
		 */
		@OSFService(name = "test.wire.Echo.echo")
		Loan echo(Loan loan);
	}

	/**
	 * The bean properties line up with the body fields name, amount and active that echo copies
	 * back.
	 */
	public static class Loan {
		private String name;
		private double amount;
		private boolean active;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public double getAmount() { return amount; }
		public void setAmount(double amount) { this.amount = amount; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
	}

	@Test
	void contextInitialisesClientsThatReachBeansAndServices() {
		Map<String, Object> props = new HashMap<>();
		props.put("osf.client.local", "embedded");
		props.put("osf.client.bean", "bean://echoBean.echo");
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
			// addFirst gives these entries priority over the other sources, and they must be in
			// place before refresh().
			ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
			ctx.register(Config.class, OSFSpringBeanClient.class);
			ctx.registerBean("echoBean", EchoBean.class);
			ctx.refresh();

			assertEquals("anno", OSFClient.getDefaultClient().getClientName());
			JsonObject body = Json.createObject();
			body.putElement("name", "Loan C");
			for (OSFClient c : new OSFClient[] { OSFClient.getDefaultClient(), OSFClient.getClient("local"), OSFClient.getClient("bean") }) {
				ServiceMessage<?> res = c.callService(c.createRequestMessage("test.wire.Echo.echo", body));
				// The client name is the failure message, so a failure shows which of the three
				// clients broke.
				assertEquals("0", res.getSysHead().getResponseCode(), c.getClientName());
				assertEquals("Loan C", res.getBody().getValue("name"), c.getClientName());
			}

			Loan loan = new Loan();
			loan.setName("Loan D");
			loan.setAmount(12.5);
			loan.setActive(true);
			// getServiceInstacne (spelled as it stands) gives an EchoApi proxy that calls through
			// the client named local.
			Loan back = ServiceInvoker.getServiceInstacne(EchoApi.class, "local").echo(loan);
			assertEquals("Loan D", back.getName());
			// 12.5 is exact in binary, so an exact equality check holds after the round trip.
			assertEquals(12.5, back.getAmount());
			assertEquals(true, back.isActive());
		}
	}
}
