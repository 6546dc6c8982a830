package com.allevo.starter.auth.vo;

import java.io.Serializable;
import java.security.Principal;

import lombok.Data;

/**
 * Principal of the authentications createToken builds; its name is the username, the JSON of the
 * caller's detail.
 */
@Data
public class TokenKeyDetailVO implements Principal, Serializable {

	private String username;

	@Override
	public String getName() {
		return this.username;
	}

}
