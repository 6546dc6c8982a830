/*
 * Both send paths end in sendMail, which builds one UTF-8 MIME message with HTML content, sent
 * from the configured mail username to every recipient. sendTemplateMail first renders a
 * FreeMarker template with the model.
 */
package com.allevo.starter.mail.service.impl;

import com.allevo.starter.mail.service.IMailService;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.mail.MailProperties;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

/**
 * Sends HTML mail from spring.mail.username; templates are read from a class-path folder.
 */
public class MailServiceImpl implements IMailService {

  @Autowired
  private JavaMailSender mailSender;

  @Autowired
  private MailProperties mailProperties;

  @Override
  public void sendMail(String subject, String content, String[] to) throws MessagingException {
    MimeMessage message = mailSender.createMimeMessage();
    MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
    helper.setFrom(mailProperties.getUsername());
    helper.setTo(to);
    helper.setSubject(subject);
    // true sends the content as HTML rather than plain text.
    helper.setText(content, true);
    mailSender.send(message);
  }

  @Override
  public void sendTemplateMail(String subject, Map<String, Object> model,
                               String path, String file,
                               String[] to)
      throws MessagingException, IOException, TemplateException {
    // A new configuration is built on each call, so templates are loaded fresh every time and
    // nothing is cached between calls.
    Configuration configuration = new Configuration(Configuration.VERSION_2_3_31);
    configuration.setDefaultEncoding("UTF-8");
    // path is a class-path folder: for path mail and file hello.ftl, mail/hello.ftl is loaded. A
    // missing file throws IOException at getTemplate, before any mail is sent.
    configuration.setClassLoaderForTemplateLoading(getClass().getClassLoader(), path);
    Template template = configuration.getTemplate(file);
    sendMail(subject, FreeMarkerTemplateUtils.processTemplateIntoString(template, model), to);
  }
}
