/*
 * Holds access and refresh token lifetimes in seconds, with accessors, equals, hashCode and
 * toString generated by Lombok.
 */
package com.allevo.starter.auth.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class TokenValidityVO {
    @ApiModelProperty(value = "TOKEN有效期;单位:秒")
    private int accessTokenValiditySeconds;  // TOKEN有效期;单位:秒;
    @ApiModelProperty(value = "RESFRESH-TOKEN有效期;单位:秒")
    private int refreshTokenValiditySeconds; // RESFRESH-TOKEN有效期;单位:秒;
}
