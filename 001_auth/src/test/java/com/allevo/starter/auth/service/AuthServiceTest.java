/*
 * Integration tests drive IAuthService in a full Spring Boot context backed by Redis, and one
 * MockMvc request checks the JSON body written when an authenticated client is refused. Each test
 * issues its own tokens from a random detail map, so no test reuses another's tokens. All tests
 * share one client, whose validity some of them change. Helpers build tokens carrying a Biz
 * object, set the client's validity, and turn a BusinessException into its code.
 */
package com.allevo.starter.auth.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.allevo.starter.auth.dto.OAuth2AccessTokenDTO;
import com.allevo.starter.auth.properties.AuthProperties;
import com.allevo.starter.auth.vo.TokenValidityVO;
import com.allevo.starter.exception.BusinessException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A random client id makes the seeding code store a fresh client on each run, and its secret is
 * the one the tests pass.
 */
@SpringBootTest(properties = {"banana.auth.client-id=test-${random.uuid}", "banana.auth.client-secret=secret"})
@AutoConfigureMockMvc
class AuthServiceTest {

    // There is no component scan, so the context holds only what auto-configuration brings in.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Data
    public static class Biz {
        private String name;
    }

    @Autowired
    private IAuthService authService;

    @Autowired
    private AuthProperties authProperties;

    @Autowired
    private MockMvc mockMvc;

    private static Map<String, String> detail() {
        return Collections.singletonMap("user", UUID.randomUUID().toString());
    }

    private OAuth2AccessTokenDTO create(Object detail) {
        Biz biz = new Biz();
        biz.setName("alice");
        return authService.createToken(detail, biz);
    }

    // Changes the stored client's validity, which tokens created later in any test pick up; tests
    // that depend on it set it first or read it back.
    private void validity(int accessSeconds, int refreshSeconds) {
        TokenValidityVO vo = new TokenValidityVO();
        vo.setAccessTokenValiditySeconds(accessSeconds);
        vo.setRefreshTokenValiditySeconds(refreshSeconds);
        authService.refreshTokenValidity(vo);
    }

    // Returns the BusinessException code, or null when the call completes; any other exception
    // propagates and fails the test.
    private static String code(Runnable call) {
        try {
            call.run();
        } catch (BusinessException e) {
            return e.getCode();
        }
        return null;
    }

    @Test
    void createTokenGivesTheClientsValidityAndKeepsBizObj() {
        int clientValidity = authService.loadClientByClientId(authProperties.getClientId(), "secret")
                .getAccessTokenValiditySeconds();
        Map<String, String> detail = detail();
        OAuth2AccessTokenDTO token = create(detail);

        assertThat(token.getRefreshToken()).isNotBlank();
        // Allows up to five seconds between issue and this read: with a client validity of 1000,
        // any value from 995 to 1000 passes.
        assertThat(token.getExpiresIn()).isBetween(clientValidity - 5, clientValidity);
        // The same detail yields the same unexpired access token rather than a second one.
        assertThat(create(detail).getAccessToken()).isEqualTo(token.getAccessToken());
        assertThat(authService.findRedisByAccessToken(token.getAccessToken(), Biz.class).getName()).isEqualTo("alice");
        assertThat(authService.getToken(token.getAccessToken()).getRefreshToken()).isEqualTo(token.getRefreshToken());
        assertThat(authService.getToken("unknown")).isNull();
    }

    @Test
    void refreshTokenGivesANewAccessToken() {
        OAuth2AccessTokenDTO token = create(detail());
        OAuth2AccessTokenDTO refreshed = authService.refreshToken(token.getRefreshToken(), token.getAccessToken(), null);

        assertThat(refreshed.getAccessToken()).isNotEqualTo(token.getAccessToken());
        assertThat(authService.getToken(refreshed.getAccessToken())).isNotNull();
    }

    @Test
    void validityTokenRefreshesOnceTheAccessTokenExpired() throws InterruptedException {
        // Access tokens live 2 seconds and refresh tokens 60, so after the 3-second sleep only the
        // access token has expired and the call must renew it.
        validity(2, 60);
        OAuth2AccessTokenDTO token = create(detail());
        assertThat(authService.validityTokenOrRefreshToken(token.getAccessToken(), null).getAccessToken())
                .isEqualTo(token.getAccessToken());

        Thread.sleep(3000);
        OAuth2AccessTokenDTO renewed = authService.validityTokenOrRefreshToken(token.getAccessToken(), null);
        assertThat(renewed.getAccessToken()).isNotEqualTo(token.getAccessToken());
        assertThat(authService.getToken(renewed.getAccessToken())).isNotNull();
    }

    @Test
    void removeTokenRemovesIt() {
        OAuth2AccessTokenDTO token = create(detail());

        // Returns true for a stored token and false for an unknown one; a blank value is rejected
        // with code 4002 in errorCodes.
        assertThat(authService.removeToken(token.getAccessToken())).isTrue();
        assertThat(authService.getToken(token.getAccessToken())).isNull();
        assertThat(authService.removeToken("unknown")).isFalse();
    }

    @Test
    void readAccessToRefreshGivesTheStoredRefreshToken() {
        OAuth2AccessTokenDTO token = create(detail());

        // The stored value is the refresh token's text as UTF-8 bytes.
        assertThat(new String(authService.readAccessToRefresh(token.getAccessToken()), StandardCharsets.UTF_8))
                .isEqualTo(token.getRefreshToken());
        assertThat(authService.readAccessToRefresh("unknown")).isNull();
    }

    @Test
    void refreshTokenValidityAppliesToNewTokens() {
        validity(1000, 2000);
        assertThat(create(detail()).getExpiresIn()).isBetween(995, 1000);
        validity(500, 2000);
        assertThat(create(detail()).getExpiresIn()).isBetween(495, 500);
    }

    @Test
    void errorCodes() {
        String clientId = authProperties.getClientId();
        assertThat(authService.loadClientByClientId(clientId, "secret").getAuthorizedGrantTypes())
                .contains("password", "refresh_token");
        // An unknown client gives 1002 and a wrong secret 1003; a refresh token that does not
        // match the access token, or a token issued without a biz object, gives 401.
        assertThat(code(() -> authService.loadClientByClientId("unknown", "secret"))).isEqualTo("1002");
        assertThat(code(() -> authService.loadClientByClientId(clientId, "wrong"))).isEqualTo("1003");

        OAuth2AccessTokenDTO token = create(detail());
        assertThat(code(() -> authService.refreshToken("other", token.getAccessToken(), null))).isEqualTo("401");
        OAuth2AccessTokenDTO withoutBiz = authService.createToken(detail(), null);
        assertThat(code(() -> authService.validityTokenOrRefreshToken(withoutBiz.getAccessToken(), null)))
                .isEqualTo("401");
        assertThat(code(() -> authService.removeToken(" "))).isEqualTo("4002");
    }

    @Test
    void deniedClientGetsTheForbiddenBody() throws Exception {
        String basic = Base64.getEncoder()
                .encodeToString((authProperties.getClientId() + ":secret").getBytes(StandardCharsets.UTF_8));
        // The client authenticates with Basic, but the check_token endpoint denies access by
        // default, so the custom access-denied handler writes a 403 JSON body.
        mockMvc.perform(post("/oauth/check_token").header("Authorization", "Basic " + basic).param("token", "x"))
                .andExpect(jsonPath("$.code").value("403"))
                .andExpect(jsonPath("$.message").value("接口无权限"));
    }
}
