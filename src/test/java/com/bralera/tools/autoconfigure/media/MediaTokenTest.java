/*
 * Builds and checks media URL tokens through the beans the application context provides. The
 * Flussonic part tokenizes a URL with two generator beans and pulls the token back out of the
 * query. The verifier must accept it only for the same content and IP, and only while it is
 * younger than the ttl; aged tokens are forged with the verifier's own digest helpers. The Wowza
 * part compares the generator's output with a token computed by hand, first in the query and then
 * in the path after the shared properties bean is switched to path injection.
 */
package com.bralera.tools.autoconfigure.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.bean.flussonic.secure.SecureTokenVerifier;
import com.bralera.tools.autoconfigure.bean.token.SecureTokenGenerator;
import com.bralera.tools.autoconfigure.bean.token.TokenInjectionType;
import com.bralera.tools.autoconfigure.property.WowzaSecretProperties;

import java.net.URI;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Media tokens through the beans of BootstrapSpringConfig and SecureTokenConfig. The ttl of about
 * 34.7 days is past what fits in int milliseconds. Same context as DeviceImageDateTest.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "application.zone=Asia/Kathmandu", "application.flussonic.key=flu-key", "application.flussonic.ttl=3000000",
        "application.wowza.key=wow-key"})
class MediaTokenTest {

    // Two unrelated SecureTokenGenerator types are used; this one, from the Flussonic package,
    // takes content and IP as arguments.
    @Autowired
    private com.bralera.tools.autoconfigure.bean.flussonic.secure.SecureTokenGenerator secureTokenGenerator;
    @Autowired
    private SecureTokenVerifier verifier;
    // The generic generator takes its inputs as a parameter map and is chosen by bean name.
    @Autowired
    @Qualifier("flussonicTokenGenerator")
    private SecureTokenGenerator flussonicTokenGenerator;
    @Autowired
    @Qualifier("wowzaTokenGenerator")
    private SecureTokenGenerator wowzaTokenGenerator;
    @Autowired
    private WowzaSecretProperties wowzaSecretProperties;

    @Test
    void flussonicTokenVerifiesForSameContentAndIpWithinTtl() {
        String url = "http://media.example.com:8080/ch1/index.m3u8";
        // Both generators must yield tokens that the same verifier accepts.
        List<String> tokenized = List.of(secureTokenGenerator.addSecureToken(url, "ch1", "10.0.0.1"),
                flussonicTokenGenerator.addSecureToken(url, Map.of("content", "ch1", "ip", "10.0.0.1")));
        for (String tokenizedUrl : tokenized) {
            assertThat(tokenizedUrl).startsWith(url + "?token=");
            // The token is read back from the query string rather than taken from the generator,
            // so the check covers the URL form too.
            String token = UriComponentsBuilder.fromUriString(tokenizedUrl).build().getQueryParams().getFirst("token");
            assertThat(verifier.isTokenValid(token, "ch1", "10.0.0.1")).isTrue();
            // Changing only the IP or only the content is enough to fail verification.
            assertThat(verifier.isTokenValid(token, "ch1", "10.0.0.2")).isFalse();
            assertThat(verifier.isTokenValid(token, "ch2", "10.0.0.1")).isFalse();
        }
        // Both token forms (digest:time and prefix:digest:time): valid at 30 days, refused past the ttl.
        assertThat(verifier.isTokenValid(tokenAged(30, ""), "ch1", "10.0.0.1")).isTrue();
        assertThat(verifier.isTokenValid(tokenAged(30, "--tms-rnd--:"), "ch1", "10.0.0.1")).isTrue();
        // With ttl=3000000 seconds, 30 days (2592000 s) is inside the limit and 40 days (3456000
        // s) is past it.
        assertThat(verifier.isTokenValid(tokenAged(40, ""), "ch1", "10.0.0.1")).isFalse();
        assertThat(verifier.isTokenValid(tokenAged(40, "--tms-rnd--:"), "ch1", "10.0.0.1")).isFalse();
    }

    private String tokenAged(int days, String prefix) {
        // The start time is milliseconds since the epoch written in hexadecimal, the form the
        // token carries after its last colon.
        String start = Long.toString(System.currentTimeMillis() - Duration.ofDays(days).toMillis(), 16);
        // Signed with the same key as application.flussonic.key, so only the age differs from a
        // genuine token.
        return prefix + verifier.digest(verifier.makeSecretPart("flu-key", "ch1", "10.0.0.1", start)) + ":" + start;
    }

    @Test
    void wowzaTokenGoesIntoQueryOrPath() {
        String url = "http://media.example.com:1935/live/x.m3u8";
        Map<String, String> params = Map.of("expires", "1700000000", "ip", "10.0.0.1");
        // MD5 of expires, path, key and IP joined without separators; its 16 bytes give 22
        // URL-safe Base64 characters once the padding is left off.
        String secure = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(DigestUtils.md5("1700000000/live/x.m3u8wow-key10.0.0.1"));
        // The expected order is secure first, then expires and ip.
        String tokenParams = "secure=" + secure + "&expires=1700000000&ip=10.0.0.1";

        // With no injection type set, the parameters are appended as the query.
        assertThat(wowzaTokenGenerator.addSecureToken(url, params)).isEqualTo(url + "?" + tokenParams);
        wowzaSecretProperties.setTokenInjectionType(TokenInjectionType.PATH);
        try {
            String tokenized = wowzaTokenGenerator.addSecureToken(url, params);
            // In path mode the parameters become the first path segment, right after host and
            // port.
            assertThat(tokenized).isEqualTo("http://media.example.com:1935/" + tokenParams + "/live/x.m3u8");
            // Parsing confirms that the injected segment leaves host and port intact.
            URI uri = URI.create(tokenized);
            assertThat(uri.getHost()).isEqualTo("media.example.com");
            assertThat(uri.getPort()).isEqualTo(1935);
        } finally {
            // The properties bean is shared with other tests that use the same context, so the
            // change is undone even when an assertion fails.
            wowzaSecretProperties.setTokenInjectionType(null);
        }
    }
}
