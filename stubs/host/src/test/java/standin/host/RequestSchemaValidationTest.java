package standin.host;

import com.miverex.finance.open.banking.gateway.api.schema.validation.RequestSchemaValidationHandler;

import org.apache.synapse.config.Entry;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Request schema validation against the API's OpenAPI definition, a local entry of the gateway.
 */
class RequestSchemaValidationTest {

    private static final String OPENAPI = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Payments\",\"version\":"
            + "\"v3.1\"},\"paths\":{\"/domestic-payment-consents\":{\"post\":{\"requestBody\":{\"required\":true,"
            + "\"content\":{\"application/json\":{\"schema\":{\"type\":\"object\",\"required\":[\"Data\"],"
            + "\"properties\":{\"Data\":{\"type\":\"object\",\"required\":[\"Initiation\"],\"properties\":"
            + "{\"Initiation\":{\"type\":\"object\",\"properties\":{\"InstructionIdentification\":{\"type\":"
            + "\"string\",\"maxLength\":35}}}}}}}}}},\"responses\":{\"201\":{\"description\":\"Created\"}}}}}}";

    private static Host host;
    private static String apiName;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        apiName = "Payments" + UUID.randomUUID();
        Entry entry = new Entry("UK" + apiName + "v3.1");
        entry.setType(Entry.INLINE_TEXT);
        entry.setValue(OPENAPI);
        host.gateway().synapseConfiguration().addEntry(entry.getKey(), entry);
    }

    private static Gateway.Response post(String api, String body) throws Exception {
        return host.gateway().run(new RequestSchemaValidationHandler(),
                new Gateway.Request("POST", "/open-banking/v3.1/pisp/domestic-payment-consents")
                        .body("application/json", body).property("API_ELECTED_RESOURCE", "/domestic-payment-consents")
                        .property("api.ut.version", "v3.1").property("API_NAME", api));
    }

    @Test
    void validBodyPasses() throws Exception {
        assertTrue(post(apiName, "{\"Data\":{\"Initiation\":{\"InstructionIdentification\":\"ACME412\"}}}")
                .proceeded);
    }

    @Test
    void invalidBodyGets400WithTheErrors() throws Exception {
        Gateway.Response response = post(apiName, "{\"Data\":{\"Initiation\":{\"InstructionIdentification\":"
                + "\"" + "X".repeat(36) + "\"}}}");
        assertFalse(response.proceeded);
        assertEquals(400, response.status);
        JSONObject error = new JSONObject(response.body);
        assertEquals("UK.OBIE.Field.Invalid", error.getJSONArray("Errors").getJSONObject(0).getString("ErrorCode"));
        assertTrue(error.getJSONArray("Errors").getJSONObject(0).getString("Message").contains("35"));

        Gateway.Response unknownApi = post("Unknown" + UUID.randomUUID(), "{}");
        assertEquals(500, unknownApi.status);
        assertEquals("No matching swagger definition found", new JSONObject(unknownApi.body).getString("Message"));
    }
}
