/*
 * Pairs an access-token DTO with an untyped business object; Lombok supplies accessors, equals and
 * toString.
 */
package com.allevo.starter.auth.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class UserDetailDTO {

	@Getter
	@Setter
	private OAuth2AccessTokenDTO oAuth2AccessTokenDTO;
	@Setter
	@Getter
	private Object bizObj;

}
