/*
 * Integration tests that run the secret management service inside the full application context
 * against the safe named by a configuration property. One test takes a single secret through add,
 * read, overwrite by a second add with the same alias, full and paged listing, delete and a final
 * read. The other checks refusals: an unknown safe, an alias with forbidden characters, a missing
 * alias and a wrong password. Each alias carries a random UUID, so repeated runs against the same
 * safe do not collide.
 */
package com.dorsadex.secretmanagement.client.impl;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.zallero.RequesterApplication;

import com.dorsadex.secretmanagement.ISecretManagementService;
import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.client.model.SecretPagination;
import com.dorsadex.secretmanagement.exception.InvalidSecretCharactersException;
import com.dorsadex.secretmanagement.exception.SecretManagementException;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class SecretManagementServiceTest {

    @Autowired
    private ISecretManagementService secretManagementService;

    /**
     * Name of a safe that must already exist, since the refusal test asserts isSafeExist on it and
     * both tests store secrets in it.
     */
    @Value("${secure.storage.custom.safe}")
    private String safe;

    @Test
    public void storesReadsReplacesListsAndDeletesSecret() throws Exception {
        // The random suffix keeps the alias unique per run, and the alias contains a space, so a
        // space is accepted where the '*?' suffix in the other test is refused.
        String alias = "api token " + UUID.randomUUID();

        secretManagementService.addSecret(safe, new Secret(alias, "token", "first"));
        Secret stored = secretManagementService.readSecret(safe, alias);
        assertEquals(alias, stored.getAlias());
        assertEquals("token", stored.getKey());
        assertEquals("first", stored.getValue());
        assertNotNull(stored.getLastUpdated());

        // A second add under the same alias replaces the value instead of failing or creating a
        // duplicate, as the read right after it shows.
        secretManagementService.addSecret(safe, new Secret(alias, "token", "second"));
        assertEquals("second", secretManagementService.readSecret(safe, alias).getValue());

        List<String> aliases = secretManagementService.getSecrets(safe).stream().map(Secret::getAlias)
                .collect(Collectors.toList());
        assertTrue(aliases.contains(alias));
        // Page 0 with size 1 returns exactly one secret. The total counts every secret in the
        // safe, and other secrets may already be stored, so it is only asserted to be at least
        // one.
        SecretPagination firstPage = secretManagementService.getSecrets(safe, 0, 1);
        assertEquals(1, firstPage.getSecrets().size());
        assertTrue(firstPage.getTotal() >= 1);

        // Deleting an existing secret returns true, and afterwards readSecret answers null rather
        // than throwing.
        assertTrue(secretManagementService.deleteSecret(safe, alias));
        assertNull(secretManagementService.readSecret(safe, alias));
    }

    @Test
    public void refusesUnknownSafesForbiddenCharactersAndWrongPasswords() throws Exception {
        String unknownSafe = "no-such-safe-" + UUID.randomUUID();
        String alias = "refused-" + UUID.randomUUID();

        assertTrue(secretManagementService.isSafeExist(safe));
        assertFalse(secretManagementService.isSafeExist(unknownSafe));
        // Reading from an unknown safe yields null, while adding to it or listing it throws
        // exactly SecretManagementException and not a subclass.
        assertNull(secretManagementService.readSecret(unknownSafe, alias));
        assertThatThrownBy(() -> secretManagementService.addSecret(unknownSafe, new Secret(alias, "k", "v")))
                .isExactlyInstanceOf(SecretManagementException.class);
        assertThatThrownBy(() -> secretManagementService.getSecrets(unknownSafe))
                .isExactlyInstanceOf(SecretManagementException.class);

        String badAlias = alias + "*?";
        // Unlike the exact checks above, isInstanceOf lets the forbidden-character failure be any
        // subtype of InvalidSecretCharactersException.
        assertThatThrownBy(() -> secretManagementService.addSecret(safe, new Secret(badAlias, "k", "v")))
                .isInstanceOf(InvalidSecretCharactersException.class);
        assertNull(secretManagementService.readSecret(safe, badAlias));
        // This alias was never stored in this test, so deleting it reports false instead of
        // throwing.
        assertFalse(secretManagementService.deleteSecret(safe, alias));

        assertTrue(secretManagementService.hasCredentials("customer", "changeit", safe));
        assertFalse(secretManagementService.hasCredentials("customer", "wrong-password", safe));
    }
}
