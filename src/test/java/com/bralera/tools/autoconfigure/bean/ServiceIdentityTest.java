/*
 * Runs against the shared application context and checks the service identity end to end: tokens
 * built by StatusService are unpacked with the configured secret, StartupService output is
 * captured from standard out, and StatsService values are written and read back. Beans are
 * singletons shared with other test classes, so any setting a test changes is restored before it
 * ends.
 */
package com.bralera.tools.autoconfigure.bean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.bralera.api.stats.v1.dto.StatsValue;
import com.bralera.jwt.JwtUnpacker;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.authentication.ServiceAuthentication;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.bean.system.stats.StatsService;
import com.bralera.tools.autoconfigure.bean.system.stats.StatsTypes;
import com.bralera.tools.autoconfigure.property.ApplicationProperties;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.security.core.GrantedAuthority;

/**
 * Issue 4: the identity, the service tokens, the startup log and the stats registry. The
 * configuration is the registration test's, so the two share one context.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "application.rabbitmq.engine-enabled=true")
@ExtendWith(OutputCaptureExtension.class)
class ServiceIdentityTest {

    /**
     * Must equal the access secret configured for the test context, since unpacking with it is
     * expected to succeed.
     */
    private static final String SECRET = "test-access-secret";
    /**
     * One hour in milliseconds, the unit of both getValidUntil and currentTimeMillis.
     */
    private static final long HOUR = 3_600_000L;

    @Autowired
    private StatusService statusService;
    @Autowired
    private StartupService startupService;
    @Autowired
    private StatsService statsService;
    @Autowired
    private JwtSecurityProperties jwtSecurityProperties;
    @Autowired
    private ApplicationProperties applicationProperties;
    /**
     * Only needed to build a second StartupService by hand in the startup test.
     */
    @Autowired
    private BuildProperties buildProperties;

    @Test
    void serviceTokensCarryTheIdentityAndExpireAsConfigured() {
        ServiceInfo serviceInfo = statusService.getServiceInfo();
        assertThat(serviceInfo.getCode()).isEqualTo("tvip-autoconfigure-test");
        assertThat(serviceInfo.getName()).isEqualTo("tvip-test");
        assertThat(serviceInfo.getType()).isEqualTo("gateway");

        // The plain service token carries both service authorities and no expiry, shown by a null
        // getValidUntil.
        BaseAuthenticationToken token = JwtUnpacker.unpack(statusService.getServiceJwToken(), SECRET);
        assertThat(token).isInstanceOf(ServiceAuthentication.class);
        assertThat(token.getPayload()).isEqualTo(serviceInfo);
        assertThat(token.getAuthorities()).extracting(GrantedAuthority::getAuthority)
                .containsExactlyInAnyOrder("SERVICE_MANAGER", "SERVICE_GATEWAY");
        assertThat(token.getValidUntil()).isNull();
        // A different key must fail the signature check with a JwtException.
        assertThatThrownBy(() -> JwtUnpacker.unpack(statusService.getServiceJwToken(), "wrong-secret"))
                .isInstanceOf(JwtException.class);

        // DateProvider counts the hours from the start of the current hour.
        long now = System.currentTimeMillis();
        // With no expiration set the limit is six hours from the hour's start: at 10:20 it is
        // 16:00, now plus 5h40m, inside the checked range.
        assertThat(JwtUnpacker.unpack(statusService.getLimitedServiceJwToken(), SECRET).getValidUntil())
                .isBetween(now + 5 * HOUR, now + 6 * HOUR);
        try {
            // Setting 2 gives 12:00 for the same 10:20, which is now plus 1h40m.
            jwtSecurityProperties.setServiceTokenExpiration(2);
            assertThat(JwtUnpacker.unpack(statusService.getLimitedServiceJwToken(), SECRET).getValidUntil())
                    .isBetween(now + HOUR, now + 2 * HOUR);
            // A negative count lands before the current hour, 09:00 in the example, so the token
            // is already expired when unpacked.
            jwtSecurityProperties.setServiceTokenExpiration(-1);
            String expired = statusService.getLimitedServiceJwToken();
            assertThatThrownBy(() -> JwtUnpacker.unpack(expired, SECRET)).isInstanceOf(ExpiredJwtException.class);
        } finally {
            // Restores the unset value so other tests in the shared context see the default
            // six-hour limit again.
            jwtSecurityProperties.setServiceTokenExpiration(null);
        }
    }

    @Test
    void startupLogsTheIdentityAndWarnsOfEmptySecrets(CapturedOutput output) {
        // Called directly so its log lines appear in this test's captured output; the shared
        // context's settings are complete, so no secret warning is expected.
        startupService.onStartup();
        assertThat(output.getOut()).contains("tvip-test 1.0.0-test built at ", statusService.getServiceInfo().toString())
                .doesNotContain("secret has not configured");

        // A fresh JwtSecurityProperties has no secrets, which triggers both warnings; the earlier
        // doesNotContain check ran before this call, because captured output only grows.
        new StartupService(applicationProperties, buildProperties, new JwtSecurityProperties(), statusService).onStartup();
        assertThat(output.getOut()).contains("Access token secret has not configured yet.",
                "Refresh token secret has not configured yet.");
    }

    @Test
    void statsKeepOneValuePerType() {
        // A second update for the same type replaces the value, so 3 followed by 5 leaves 5 to be
        // read back.
        statsService.updateServiceStatsValue(StatsTypes.ACCOUNT_GROUP_ACTIVE,
                statsService.createStatsValue(StatsTypes.ACCOUNT_GROUP_ACTIVE, 3L));
        statsService.updateServiceStatsValue(StatsTypes.ACCOUNT_GROUP_ACTIVE,
                statsService.createStatsValue(StatsTypes.ACCOUNT_GROUP_ACTIVE, 5L));
        // A null update leaves the stored 5 in place, as the later read shows.
        statsService.updateServiceStatsValue(StatsTypes.ACCOUNT_GROUP_ACTIVE, null);
        statsService.updateServiceStatsValue(StatsTypes.DEVICE_GROUP_NO_ACCOUNT,
                statsService.createStatsValue(StatsTypes.DEVICE_GROUP_NO_ACCOUNT, 1L));

        // The key is the constant's name.
        StatsValue active = statsService.fetchServiceHealthStatus(StatsTypes.ACCOUNT_GROUP_ACTIVE);
        assertThat(active.getKey()).isEqualTo("ACCOUNT_GROUP_ACTIVE");
        assertThat(active.getValue()).isEqualTo(5L);
        assertThat(statsService.fetchServiceHealthStatus(StatsTypes.DEVICE_GROUP_NO_ACCOUNT).getValue()).isEqualTo(1L);
        // A type never updated reads as null; this holds only while no other test in the shared
        // context writes it.
        assertThat(statsService.fetchServiceHealthStatus(StatsTypes.DEVICE_GROUP_WITH_ACCOUNT)).isNull();
    }
}
