/*
 * Checks several beans of one Spring context, with a zone of +05:45 and stream keys set. The
 * device user details builder must read different headers for each DeviceInfoMode and normalize
 * the values it reads. The comparator must match token payloads against details by version,
 * language and types. DeviceInfoAware must choose between account and device providers. The image
 * analyzer, the image URL helpers and the zone-aware date provider are checked with small fixed
 * inputs.
 */
package com.bralera.tools.autoconfigure.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.bralera.jwt.authentication.DeviceAuthentication;
import com.bralera.jwt.payload.dto.AccountInfo;
import com.bralera.jwt.payload.dto.ClientTypeInfo;
import com.bralera.jwt.payload.dto.DeviceInfo;
import com.bralera.jwt.payload.dto.DeviceTypeClassInfo;
import com.bralera.jwt.payload.dto.DeviceTypeInfo;
import com.bralera.jwt.payload.dto.ProviderInfo;
import com.bralera.tms.api.device.v1.dto.DeviceUserDetails;
import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.bean.common.date.DateFormats;
import com.bralera.tools.autoconfigure.bean.common.date.DateProvider;
import com.bralera.tools.autoconfigure.bean.common.device.DeviceInfoDeviceUserDetailsComparator;
import com.bralera.tools.autoconfigure.bean.common.device.DeviceInfoMode;
import com.bralera.tools.autoconfigure.bean.common.device.DeviceUserDetailsBuilder;
import com.bralera.tools.autoconfigure.bean.common.image.ImageAnalyzer;
import com.bralera.tools.autoconfigure.bean.common.image.ImageInfo;
import com.bralera.tools.autoconfigure.bean.network.image.ImageUriFactory;
import com.bralera.tools.autoconfigure.bean.network.image.RootUrlFilterConverter;
import com.bralera.tools.autoconfigure.utils.DeviceInfoAware;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

/**
 * Device details, images and dates through the beans of BootstrapSpringConfig. Same context as
 * MediaTokenTest.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "application.zone=Asia/Kathmandu", "application.flussonic.key=flu-key", "application.flussonic.ttl=3000000",
        "application.wowza.key=wow-key"})
class DeviceImageDateTest {

    @Autowired
    private DeviceUserDetailsBuilder deviceUserDetailsBuilder;
    @Autowired
    private ImageAnalyzer imageAnalyzer;
    @Autowired
    private ImageUriFactory imageUriFactory;
    @Autowired
    private RootUrlFilterConverter rootUrlFilterConverter;
    @Autowired
    private DateProvider dateProvider;

    @Test
    void builderReadsTheHeadersOfEachMode() {
        // The request carries headers for every mode at once: two MAC formats, two tokens, two
        // device-type sources and percent-encoded text. Each mode has to pick out its own headers.
        ServerHttpRequest request = MockServerHttpRequest.get("/")
                .header("mac-address", "AA-BB-CC-DD-EE-FF").header("iptv_device_mac", "001A.2B3C.4D5E")
                .header("auth-token", "new-token").header("legacy-auth-token", "old-token")
                .header("device-display-name", "Living%2520Room").header("client-type", "Android%2FTV")
                .header("device-host-name", "a%2Bb%25")
                .header("device-vendor", "Tvip").header("device-model", "S-605").header("iptv-device-type", "legacy-type")
                .header("device-use-nat", "TRUE").header("client-version", "2.0").header("accept-language", "ru_RU,en;q=0.5")
                .build();

        DeviceUserDetails api = deviceUserDetailsBuilder.build(request, DeviceInfoMode.TVIPAPI);
        assertThat(List.of(api.getDeviceUid(), api.getMacAddress(), api.getAuthToken(), api.getDeviceDisplayName(),
                api.getClientType(), api.getDeviceType(), api.getClientVersion(), api.getLanguageCode(),
                api.getDeviceHostName()))
                .containsExactly("aa:bb:cc:dd:ee:ff", "aa:bb:cc:dd:ee:ff", "new-token", "Living Room",
                        "android/tv", "tvip__s-605", "2.0", "ru-ru", "a+b%");
        assertThat(api.isTokenProvided()).isTrue();
        assertThat(api.getDeviceUseNat()).isTrue();

        // This mode takes the dotted iptv_device_mac, the legacy token and iptv-device-type
        // instead of the headers used above.
        DeviceUserDetails legacy = deviceUserDetailsBuilder.build(request, DeviceInfoMode.LEGACY_DEVICE_XMLRPC);
        assertThat(List.of(legacy.getDeviceUid(), legacy.getMacAddress(), legacy.getAuthToken(), legacy.getDeviceType(),
                legacy.getClientVersion())).containsExactly("00:1a:2b:3c:4d:5e", "00:1a:2b:3c:4d:5e", "old-token",
                "legacy-type", "2.0");
        // NAT is not read in this mode, so it stays null even though the header is present.
        assertThat(legacy.getDeviceUseNat()).isNull();

        ServerHttpRequest provisioning = MockServerHttpRequest.get("/").header("tvip-model", "S-410").build();
        // Provisioning mode takes the device type from tvip-model.
        assertThat(deviceUserDetailsBuilder.build(provisioning, DeviceInfoMode.PROVISIONING).getDeviceType()).isEqualTo("S-410");
        DeviceUserDetails bare = deviceUserDetailsBuilder.build(provisioning, DeviceInfoMode.TVIPAPI);
        // In TVIPAPI mode, with no vendor or model the device type is "unknown", and with no token
        // isTokenProvided is false.
        assertThat(bare.getDeviceType()).isEqualTo("unknown");
        assertThat(bare.isTokenProvided()).isFalse();
    }

    @Test
    void comparatorMatchesOnVersionLanguageAndTypes() {
        // Device type class, no client type.
        assertThat(matches(payload(null, "stb"), details("1.0", "en", null, "stb"))).isTrue();
        // The payload always has version 1.0 and language en, so a different version fails.
        assertThat(matches(payload(null, "stb"), details("2.0", "ru", null, "stb"))).isFalse();
        // With a class but no client type, the details' device type must equal the class name.
        assertThat(matches(payload(null, "stb"), details("1.0", "en", null, "tv"))).isFalse();
        // Naming a client type fails when the payload has none.
        assertThat(matches(payload(null, "stb"), details("1.0", "en", "android", "stb"))).isFalse();
        // Client type and device type class.
        assertThat(matches(payload("android", "stb"), details("1.0", "en", "android", "stb"))).isTrue();
        assertThat(matches(payload("android", "stb"), details("2.0", "en", "android", "stb"))).isFalse();
        // Neither: the details must name no types.
        assertThat(matches(payload(null, null), details("1.0", "en", null, null))).isTrue();
        assertThat(matches(payload(null, null), details("1.0", "en", null, "stb"))).isFalse();
        // Client type only: the version must match too.
        assertThat(matches(payload("android", null), details("1.0", "en", "android", null))).isTrue();
        assertThat(matches(payload("android", null), details("1.0", "ru", "android", null))).isFalse();
        // Details of another type give false.
        DeviceAuthentication wrong = new DeviceAuthentication(List.of(), payload(null, null), "d", null);
        wrong.setDetails("not details");
        assertThat(DeviceInfoDeviceUserDetailsComparator.doMatch(wrong)).isFalse();
    }

    private static DeviceInfo payload(String clientType, String deviceTypeClass) {
        // Every payload has version 1.0 and language en. Client type and device type class are set
        // only when they are not null.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setClientVersion("1.0");
        deviceInfo.setLanguageCode("en");
        if (clientType != null) {
            ClientTypeInfo clientTypeInfo = new ClientTypeInfo();
            clientTypeInfo.setName(clientType);
            deviceInfo.setClientTypeInfo(clientTypeInfo);
        }
        if (deviceTypeClass != null) {
            DeviceTypeClassInfo classInfo = new DeviceTypeClassInfo();
            classInfo.setName(deviceTypeClass);
            DeviceTypeInfo deviceTypeInfo = new DeviceTypeInfo();
            deviceTypeInfo.setDeviceTypeClassInfo(classInfo);
            deviceInfo.setDeviceTypeInfo(deviceTypeInfo);
        }
        return deviceInfo;
    }

    private static DeviceUserDetails details(String version, String language, String clientType, String deviceType) {
        DeviceUserDetails details = new DeviceUserDetails();
        details.setClientVersion(version);
        details.setLanguageCode(language);
        details.setClientType(clientType);
        details.setDeviceType(deviceType);
        return details;
    }

    private static boolean matches(DeviceInfo payload, DeviceUserDetails details) {
        // Wraps the payload as the token's payload and the details as its details, the two things
        // doMatch compares.
        DeviceAuthentication authentication = new DeviceAuthentication(List.of(), payload, "device", null);
        authentication.setDetails(details);
        return DeviceInfoDeviceUserDetailsComparator.doMatch(authentication);
    }

    @Test
    void deviceInfoAwarePicksAccountBeforeDevice() {
        // No methods are overridden, so only the interface's default methods are tested.
        DeviceInfoAware aware = new DeviceInfoAware() { };
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setProviderInfo(provider(1, true, 10));
        AccountInfo account = new AccountInfo();
        account.setId(5);
        account.setProviderInfo(provider(2, false, 20));
        deviceInfo.setAccountInfo(account);
        // Account disabled, device unauthorized: only the device provider counts.
        assertThat(aware.accountId(deviceInfo)).isNull();
        assertThat(aware.providerId(deviceInfo)).isEqualTo(1);
        assertThat(aware.regionTagId(deviceInfo)).isEqualTo(10);
        // providerInfo still returns the account's provider (id 2) while providerId gives 1, so it
        // does not apply the same enabled checks.
        assertThat(aware.providerInfo(deviceInfo).getId()).isEqualTo(2);

        account.setEnabled(true);
        deviceInfo.setAuthorized(true);
        // Enabling the account, authorizing the device and enabling the account's provider
        // together switch id and region to the account's values.
        account.getProviderInfo().setEnabled(true);
        assertThat(aware.accountId(deviceInfo)).isEqualTo(5);
        assertThat(aware.providerId(deviceInfo)).isEqualTo(2);
        assertThat(aware.regionTagId(deviceInfo)).isEqualTo(20);
        account.setRegionTagId(30);
        // The account's own region tag, once set, wins over its provider's tag of 20.
        assertThat(aware.regionTagId(deviceInfo)).isEqualTo(30);
    }

    private static ProviderInfo provider(int id, boolean enabled, int regionTagId) {
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.setId(id);
        providerInfo.setEnabled(enabled);
        providerInfo.setRegionTagId(regionTagId);
        return providerInfo;
    }

    @Test
    void analyzerReadsSizeAndTypeOfEachFormat() throws Exception {
        // Keys are ImageIO format names; values are the MIME subtypes expected back.
        Map<String, String> mimeTypes = Map.of("gif", "gif", "jpeg", "jpeg", "png", "png", "bmp", "bmp", "tiff", "tiff");
        for (Map.Entry<String, String> format : mimeTypes.entrySet()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // write returns false when no writer exists for a format. Asserting true keeps the
            // test from analyzing an empty array.
            assertThat(ImageIO.write(new BufferedImage(300, 70, BufferedImage.TYPE_INT_RGB), format.getKey(), out)).isTrue();
            ImageInfo info = imageAnalyzer.process(out.toByteArray());
            assertThat(List.of(info.getWidth(), info.getHeight(), info.getMimeType(), info.getSize()))
                    .as(format.getKey()).containsExactly(300, 70, format.getValue(), (long) out.size());
        }
    }

    @Test
    void imageUrlsGetTheRootUrl() {
        String logo = imageUriFactory.createChannelLogo("/images", 7L);
        // The ${w}, ${h} and ${mode} placeholders come back percent-encoded, after the given
        // scheme and host.
        assertThat(rootUrlFilterConverter.filterWithRootURL(logo, "https", "cdn.example:8443"))
                .isEqualTo("https://cdn.example:8443/images/png/7/%24%7Bw%7D/%24%7Bh%7D/%24%7Bmode%7D/logo.png");
        String title = imageUriFactory.createTitleImage("/images", 8L);
        assertThat(rootUrlFilterConverter.filterWithRootURL(title, "http", "cdn"))
                .isEqualTo("http://cdn/images/jpg/8/%24%7Bw%7D/%24%7Bh%7D/%24%7Bmode%7D/title.jpg");
        String banner = imageUriFactory.createBanner("/prov", 9L, "http://prov.example");
        // A banner built with its own root keeps that root, ignoring the scheme and host passed
        // here.
        assertThat(rootUrlFilterConverter.filterWithRootURL(banner, "https", "cdn"))
                .isEqualTo("http://prov.example/prov/png/9/%24%7Bw%7D/%24%7Bh%7D/%24%7Bmode%7D/banner.png");
        assertThat(imageUriFactory.createContentCategoryLogo("/images", 10L)).contains("/images/jpg/10/").endsWith("/logo.jpg");
        // A null id gives null instead of a URL.
        assertThat(imageUriFactory.createChannelLogo("/images", null)).isNull();
    }

    @Test
    void dateProviderUsesTheConfiguredZone() {
        Instant instant = Instant.parse("2024-12-29T20:00:00Z");
        // 20:00 UTC plus the zone's 5 h 45 min offset is 01:45 the next day.
        assertThat(dateProvider.getOffsetDateTime(instant)).isEqualTo(OffsetDateTime.parse("2024-12-30T01:45+05:45"));
        // The local date in the zone rolls over too, to the 30th.
        assertThat(dateProvider.toLocalDate(instant.toEpochMilli())).isEqualTo(LocalDate.of(2024, 12, 30));
        // Converting 01:45 local time back gives the same epoch milliseconds.
        assertThat(dateProvider.convertLocalDateTimeToUTC(LocalDateTime.of(2024, 12, 30, 1, 45)))
                .isEqualTo(instant.toEpochMilli());
        // The Flussonic format writes year/month/day/hour/minute, with a zero-padded minute.
        assertThat(dateProvider.format(LocalDateTime.of(2024, 12, 30, 10, 5), DateFormats.FLUSSONIC_URL_FORMAT))
                .isEqualTo("2024/12/30/10/05");
    }
}
