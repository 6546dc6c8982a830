/*
 * Declares the operations for one OAuth2 client: issuing, reading, refreshing and removing tokens,
 * reading business data cached per access token, checking client credentials and changing token
 * validity periods.
 */
package com.allevo.starter.auth.service;

import com.allevo.starter.auth.dto.OAuth2AccessTokenDTO;
import com.allevo.starter.auth.vo.TokenValidityVO;

import org.springframework.security.oauth2.provider.ClientDetails;

public interface IAuthService {

	OAuth2AccessTokenDTO createToken(Object detail, Object bizObj);

	OAuth2AccessTokenDTO getToken(String accessToken);

	/**
	 * Gives back the token while it is still live, and otherwise a refreshed one.
	 */
	OAuth2AccessTokenDTO validityTokenOrRefreshToken(String accessToken, Object detail);

	OAuth2AccessTokenDTO refreshToken(String refreshToken, String accessToken, Object detail);

	boolean removeToken(String accessToken);

	<T> T findRedisByAccessToken(String accessToken, Class<T> objClass);


	ClientDetails loadClientByClientId(String clientId, String clientSecret);


	byte[] readAccessToRefresh (String accessToken);

	void refreshTokenValidity(TokenValidityVO vo);
}
