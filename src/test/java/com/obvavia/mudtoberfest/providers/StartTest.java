/*
 * Checks that a row written through the Sql route reads back through the settings path of the
 * manifest-started provider.
 */
package com.obvavia.mudtoberfest.providers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends ProviderTestSupport {
    @Test
    public void providerStartedFromManifestAnswersThroughResolver() {
        sql("INSERT INTO Settings (_id, Name, Value) VALUES (1, 'Theme', 'Mud')");
        assertEquals(Arrays.asList("Mud"), column("settings", "Value"));
    }
}
