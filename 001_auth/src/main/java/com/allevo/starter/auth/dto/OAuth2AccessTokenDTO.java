package com.allevo.starter.auth.dto;

import lombok.Data;

/**
 * The parts of an issued OAuth2 token that callers get back.
 */
@Data
public class OAuth2AccessTokenDTO {

	private String accessToken;

	private String refreshToken;

	private String tokenType;

	private int expiresIn;

}
