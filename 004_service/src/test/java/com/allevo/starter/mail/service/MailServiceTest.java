/*
 * Runs the mail service against an in-process GreenMail SMTP server. It checks sender, subject,
 * body and one delivery per recipient, then template rendering, then that a missing template fails
 * before anything is sent. Mailboxes are purged before each test, so received counts see only that
 * test's mail.
 */
package com.allevo.starter.mail.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.util.Collections;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Port 3025 is where ServerSetupTest.SMTP listens, and the username becomes the From address
 * asserted below.
 */
@SpringBootTest(properties = {"spring.mail.host=localhost", "spring.mail.port=3025",
        "spring.mail.username=sender@localhost"})
class MailServiceTest {

    // Static so the server is started once in @BeforeAll and shared by every test.
    static final GreenMail GREEN_MAIL = new GreenMail(ServerSetupTest.SMTP);

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    private IMailService mailService;

    @BeforeAll
    static void start() {
        GREEN_MAIL.start();
    }

    @AfterAll
    static void stop() {
        GREEN_MAIL.stop();
    }

    @BeforeEach
    void purge() throws Exception {
        GREEN_MAIL.purgeEmailFromAllMailboxes();
    }

    @Test
    void mailReachesEveryRecipient() throws Exception {
        // Two recipients of one message arrive as two received messages, one per mailbox.
        mailService.sendMail("hi", "<b>body</b>", new String[]{"a@localhost", "b@localhost"});

        MimeMessage[] received = GREEN_MAIL.getReceivedMessages();
        assertThat(received).hasSize(2);
        assertThat(received[0].getFrom()[0].toString()).isEqualTo("sender@localhost");
        assertThat(received[0].getSubject()).isEqualTo("hi");
        assertThat(GreenMailUtil.getBody(received[1])).contains("<b>body</b>");
    }

    @Test
    void templateMailArrivesRendered() throws Exception {
        // Folder mail and file hello.ftl resolve to mail/hello.ftl on the test class path, and Bob
        // must appear in the rendered paragraph.
        mailService.sendTemplateMail("tpl", Collections.singletonMap("name", "Bob"), "mail", "hello.ftl",
                new String[]{"c@localhost"});

        assertThat(GreenMailUtil.getBody(GREEN_MAIL.getReceivedMessages()[0])).contains("<p>Hello Bob</p>");
    }

    @Test
    void missingTemplateThrowsIOException() {
        assertThatThrownBy(() -> mailService.sendTemplateMail("tpl", Collections.emptyMap(), "mail", "none.ftl",
                new String[]{"c@localhost"})).isInstanceOf(IOException.class);
        assertThat(GREEN_MAIL.getReceivedMessages()).isEmpty();
    }
}
