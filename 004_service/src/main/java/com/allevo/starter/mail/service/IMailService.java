/*
 * Declares a contract for sending a mail to several recipients, either with given content or with
 * content built from a FreeMarker template and a model map.
 */
package com.allevo.starter.mail.service;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import javax.mail.MessagingException;

public interface IMailService {

  void sendMail(String subject, String content, String[] to) throws MessagingException;

  /**
   * Callers must handle the FreeMarker TemplateException and IOException as well as
   * MessagingException.
   */
  void sendTemplateMail(String subject, Map<String, Object> model,
                        String path, String file,
                        String[] to)
      throws MessagingException, IOException, TemplateException;
}
