/*
 * Issues, reads, refreshes and revokes OAuth2 tokens by building requests for the one configured
 * client and passing them to Spring's DefaultTokenServices, and keeps business data for each token
 * in a Redis hash. createToken stores a UserDetailDTO under the new access token in the
 * BIZ_TOKEN_KEY hash. validityTokenOrRefreshToken and refreshToken read that entry back and reject
 * any token without one, so a token created with an empty bizObj can never be validated or
 * refreshed. refreshToken moves the entry from the old access token to the new one. The hash names
 * get their prefix in the constructor, so every Redis call here relies on it.
 */
package com.allevo.starter.auth.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.allevo.starter.auth.config.MyRedisTokenStore;
import com.allevo.starter.auth.config.RedisClientDetailsService;
import com.allevo.starter.auth.dto.OAuth2AccessTokenDTO;
import com.allevo.starter.auth.dto.UserDetailDTO;
import com.allevo.starter.auth.properties.AuthProperties;
import com.allevo.starter.auth.service.IAuthService;
import com.allevo.starter.auth.vo.TokenKeyDetailVO;
import com.allevo.starter.auth.vo.TokenValidityVO;
import com.allevo.starter.entity.CommonStatusCode;
import com.allevo.starter.exception.BusinessException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerEndpointsConfiguration;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Slf4j
public class AuthServiceImpl implements IAuthService {

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Resource
	private RedisClientDetailsService redisClientDetailsService;

	@Resource
	private AuthorizationServerEndpointsConfiguration authorizationServerEndpointsConfiguration;

	@Autowired
	private DefaultTokenServices defaultTokenServices;

	@Resource
	private MyRedisTokenStore tokenStore;

	@Resource
	private RedisTemplate<String, Object> redisTemplate;

	/**
	 * Supplies the client id, client secret and Redis prefix, and is set once in the constructor.
	 */
	private AuthProperties authProperties;

	/**
	 * Prefixes this instance's hash names with the configured Redis prefix, so every later read and
	 * write uses the prefixed keys.
	 */
	public AuthServiceImpl(AuthProperties authProperties) {
		this.authProperties = authProperties;
		// Field initializers run before the constructor body even though they are declared below
		// it, so this prefixes the default value; a prefix "app" gives "app_biz_token".
		BIZ_TOKEN_KEY = authProperties.getRedisPrefix() + BIZ_TOKEN_KEY;
		BIZ_LOGIN_KEY = authProperties.getRedisPrefix() + BIZ_LOGIN_KEY;
	}

	/**
	 * redis中缓存的业务token
	 */
	public String BIZ_TOKEN_KEY = "_biz_token";

	/**
	 * redis中缓存的登陆的业务信息
	 */
	public String BIZ_LOGIN_KEY = "_biz_login";

	/**
	 * Builds a password-grant authentication directly, with no user password check. The JSON of
	 * detail (a string or number as it is) becomes the principal name, so equal detail yields the
	 * same authentication key and may get back an existing unexpired token.
	 */
	@Override
	public OAuth2AccessTokenDTO createToken(Object detail, Object bizObj) {
		// Client id and secret come from configuration, so every token is issued to the same
		// client.
		String clientId = authProperties.getClientId();
		String clientSecret = authProperties.getClientSecret();
		String grantType = "password";
		Map<String, String> requestParameters = new HashMap<String, String>();
		requestParameters.put("grant_type", grantType);
		requestParameters.put("client_id", clientId);
		requestParameters.put("client_secret", clientSecret);

		Set<String> scopes = new HashSet<String>();
		scopes.add("all");

		TokenKeyDetailVO tokenKeyDetail = new TokenKeyDetailVO();
		tokenKeyDetail.setUsername(JSONObject.toJSON(detail).toString());

		// Throws CLIENT_ID_IS_NULL or CLIENT_SECRET_PASS_ERROR before any token is made if the
		// configured client is unknown or its secret does not match.
		ClientDetails clientDetails = loadClientByClientId(clientId, clientSecret);
		OAuth2RequestFactory oAuth2RequestFactory = authorizationServerEndpointsConfiguration.getEndpointsConfigurer()
				.getOAuth2RequestFactory();
		// No credentials are attached; the principal alone identifies the user in the
		// authentication.
		Authentication userAuth = new UsernamePasswordAuthenticationToken(tokenKeyDetail, null);

		TokenRequest tokenRequest = new TokenRequest(requestParameters, clientId, scopes, grantType);
		OAuth2Request storedOAuth2Request = oAuth2RequestFactory.createOAuth2Request(clientDetails, tokenRequest);
		OAuth2Authentication oAuth2Authentication = new OAuth2Authentication(storedOAuth2Request, userAuth);

		OAuth2AccessToken oAuth2AccessToken = defaultTokenServices.createAccessToken(oAuth2Authentication);
		if (null == oAuth2AccessToken) {
			throw new BusinessException(CommonStatusCode.CREATE_TOKEN_ERROR);
		}

		// The conversion needs the issued token to carry a refresh token, see
		// copyOAuth2AccessToken.
		OAuth2AccessTokenDTO oAuth2AccessTokenDTO = copyOAuth2AccessToken(oAuth2AccessToken);

		UserDetailDTO userDetailDTO = new UserDetailDTO();
		userDetailDTO.setOAuth2AccessTokenDTO(oAuth2AccessTokenDTO);
		// StringUtils.isEmpty is true for null or an empty string, so such a bizObj is not cached
		// and the token later fails validityTokenOrRefreshToken and refreshToken with
		// UNAUTHORIZED.
		if (!StringUtils.isEmpty(bizObj)) {
			userDetailDTO.setBizObj(bizObj);
			// redis中cache登陆业务token信息
			redisTemplate.opsForHash().put(BIZ_TOKEN_KEY, oAuth2AccessTokenDTO.getAccessToken(), userDetailDTO);
		}

		return oAuth2AccessTokenDTO;
	}

	@Override
	public OAuth2AccessTokenDTO getToken(String accessToken) {
		// A null from the store means the token is absent, and null is returned instead of a DTO.
		OAuth2AccessToken oAuth2AccessToken = tokenStore.readAccessToken(accessToken);
		if (oAuth2AccessToken == null) {
			return null;
		}
		return copyOAuth2AccessToken(oAuth2AccessToken);
	}

	@Override
	public OAuth2AccessTokenDTO validityTokenOrRefreshToken(String accessToken, Object detail) {
		// Only tokens that have a business entry are accepted, whether or not the store still
		// holds them.
		UserDetailDTO userDetailDTO = this.findRedisByAccessTokenDTO(accessToken);
		if (null == userDetailDTO) {
			throw new BusinessException(CommonStatusCode.UNAUTHORIZED);
		}

		OAuth2AccessTokenDTO oAuth2AccessTokenDTO = this.getToken(accessToken);
		if (null == oAuth2AccessTokenDTO) {
			// The refresh token cached beside the entry is passed on, so the match check in
			// refreshToken passes and the caller receives a new access token.
			return refreshToken(userDetailDTO.getOAuth2AccessTokenDTO().getRefreshToken(), accessToken, detail);
		}

		return oAuth2AccessTokenDTO;
	}

	@Override
	public OAuth2AccessTokenDTO refreshToken(String refreshToken, String accessToken, Object detail) {
		// redis验证
		UserDetailDTO userDetailDTO = this.findRedisByAccessTokenDTO(accessToken);
		if (null == userDetailDTO) {
			throw new BusinessException(CommonStatusCode.UNAUTHORIZED);
		}

		// The given refresh token must not be null, and it must match the cached one, ignoring
		// case.
		if (!refreshToken.equalsIgnoreCase(userDetailDTO.getOAuth2AccessTokenDTO().getRefreshToken())) {
			throw new BusinessException(CommonStatusCode.UNAUTHORIZED);
		}

		OAuth2AccessTokenDTO oAuth2AccessTokenDTO = null;
		// 删除Redis的业务accessToken
		redisTemplate.opsForHash().delete(BIZ_TOKEN_KEY, accessToken);
		// 重新生成token
		if (null == tokenStore.readRefreshToken(refreshToken)) {
			throw new BusinessException(CommonStatusCode.UNAUTHORIZED);
		} else {

			String clientId = authProperties.getClientId();
			String clientSecret = authProperties.getClientSecret();
			// Any exception in this block, including the BusinessException thrown inside it, is
			// logged and rethrown as ERROR.
			try {
				Set<String> scopes = new HashSet<String>();
				scopes.add("all");

				// 此处的客户端要与授权类型refresh_token相关联
				loadClientByClientId(clientId, clientSecret);

				Map<String, String> map = new HashMap<String, String>();
				map.put("grant_type", "refresh_token");
				map.put("refresh_token", refreshToken);
				/**
				 * GrantType 要设置为refresh_token
				 */
				TokenRequest tokenRequest = new TokenRequest(map, clientId, scopes, "refresh_token");

				// DefaultTokenServices rebuilds the authentication stored with the refresh token
				// and issues a new access token for it.
				OAuth2AccessToken oAuth2AccessToken = defaultTokenServices.refreshAccessToken(refreshToken,
						tokenRequest);

				if (null == oAuth2AccessToken) {
					throw new BusinessException(CommonStatusCode.CREATE_TOKEN_ERROR);
				}

				oAuth2AccessTokenDTO = copyOAuth2AccessToken(oAuth2AccessToken);

			} catch (Exception ex) {
				log.error("refreshToken error:{}", ex.getMessage());
				throw new BusinessException(CommonStatusCode.ERROR);
			}
		}

		// The same UserDetailDTO, which still holds the token DTO read from the cache, is stored
		// under the new access token.
		redisTemplate.opsForHash().put(BIZ_TOKEN_KEY, oAuth2AccessTokenDTO.getAccessToken(), userDetailDTO);

		return oAuth2AccessTokenDTO;
	}

	@Override
	public boolean removeToken(String accessToken) {
		// Blank input is rejected with MISSING_PARAM rather than returning false.
		if (org.apache.commons.lang3.StringUtils.isBlank(accessToken)) {
			throw new BusinessException(CommonStatusCode.MISSING_PARAM);
		}
		OAuth2AccessToken oAuth2AccessToken = tokenStore.readAccessToken(accessToken);
		// Only a token the store still holds is removed; otherwise false is returned and any
		// business entry for it stays in the hash.
		if (null != oAuth2AccessToken) {
			tokenStore.removeAccessToken(accessToken);

			// 删除redis的业务accessToken
			redisTemplate.opsForHash().delete(BIZ_TOKEN_KEY, accessToken);

			if (null != oAuth2AccessToken.getRefreshToken()) {
				tokenStore.removeRefreshToken(oAuth2AccessToken.getRefreshToken());
			}

			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T findRedisByAccessToken(String accessToken, Class<T> objClass) {
		defaultTokenServices.readAccessToken(accessToken);
		if (org.apache.commons.lang3.StringUtils.isBlank(accessToken)) {
			throw new BusinessException(CommonStatusCode.MISSING_PARAM);
		}
		// The hash value's string form is parsed as JSON into UserDetailDTO, and bizObj's string
		// form is then parsed into the requested class; if there is no entry, null is returned.
		Object obj = redisTemplate.opsForHash().get(BIZ_TOKEN_KEY, accessToken);

		if (!StringUtils.isEmpty(obj)) {
			UserDetailDTO userDetailDTO = JSONObject.parseObject(obj.toString(), UserDetailDTO.class);
			if (!StringUtils.isEmpty(userDetailDTO)) {
				return JSONObject.parseObject(userDetailDTO.getBizObj().toString(), objClass);
			}
		}
		return null;
	}

	/**
	 * Returns the whole cached UserDetailDTO for an access token, or null when the hash has no
	 * entry; validityTokenOrRefreshToken and refreshToken use it as their gate.
	 */
	public UserDetailDTO findRedisByAccessTokenDTO(String accessToken) {
		if (org.apache.commons.lang3.StringUtils.isBlank(accessToken)) {
			throw new BusinessException(CommonStatusCode.MISSING_PARAM);
		}
		Object obj = redisTemplate.opsForHash().get(BIZ_TOKEN_KEY, accessToken);

		if (!StringUtils.isEmpty(obj)) {
			UserDetailDTO userDetailDTO = JSONObject.parseObject(obj.toString(), UserDetailDTO.class);
			if (!StringUtils.isEmpty(userDetailDTO)) {
				return userDetailDTO;
			}
		}
		return null;
	}

	@Override
	public ClientDetails loadClientByClientId(String clientId, String clientSecret) {

		ClientDetails clientDetails = redisClientDetailsService.loadClientByClientId(clientId);
		if (clientDetails == null) {
			throw new BusinessException(CommonStatusCode.CLIENT_ID_IS_NULL);
		} else if (!passwordEncoder.matches(clientSecret, clientDetails.getClientSecret())) {
			throw new BusinessException(CommonStatusCode.CLIENT_SECRET_PASS_ERROR);
		}

		return clientDetails;
	}

	/**
	 * expiresIn holds the seconds remaining, and the token must carry a refresh token, because
	 * otherwise getRefreshToken().getValue() throws NullPointerException.
	 */
	private OAuth2AccessTokenDTO copyOAuth2AccessToken(OAuth2AccessToken oAuth2AccessToken) {
		OAuth2AccessTokenDTO oAuth2AccessTokenDTO = new OAuth2AccessTokenDTO();
		oAuth2AccessTokenDTO.setExpiresIn(oAuth2AccessToken.getExpiresIn());
		oAuth2AccessTokenDTO.setRefreshToken(oAuth2AccessToken.getRefreshToken().getValue());
		oAuth2AccessTokenDTO.setTokenType(oAuth2AccessToken.getTokenType());
		oAuth2AccessTokenDTO.setAccessToken(oAuth2AccessToken.getValue());

		return oAuth2AccessTokenDTO;
	}

	@Override
	public byte[] readAccessToRefresh(String accessToken) {

		byte[] bytes = this.tokenStore.readAccessToRefresh(accessToken);
		// ObjectUtils.isEmpty is true for both null and a zero-length array, and both come back as
		// null.
		if (ObjectUtils.isEmpty(bytes)) {
			return null;
		}

		return bytes;
	}

	@Override
	public void refreshTokenValidity(TokenValidityVO vo) {
		// Looks up the configured client without checking its secret and passes both validity
		// periods, in seconds, to updateClientDetails.
		ClientDetails clientDetails = this.redisClientDetailsService
				.loadClientByClientId(authProperties.getClientId());
		redisClientDetailsService.updateClientDetails(clientDetails, vo.getAccessTokenValiditySeconds(),
				vo.getRefreshTokenValiditySeconds());

	}

}
