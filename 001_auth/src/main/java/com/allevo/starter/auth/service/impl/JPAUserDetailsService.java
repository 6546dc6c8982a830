/*
 * Implements Spring Security's UserDetailsService with a lookup that returns null for any username
 * and never throws UsernameNotFoundException.
 */
package com.allevo.starter.auth.service.impl;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@Slf4j
public class JPAUserDetailsService implements UserDetailsService {

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		// 此处可以自定义认证的方案
		return null;
	}

}
