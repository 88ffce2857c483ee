/*
 * Sends one plain-text message over SMTP with Jakarta Mail. The server, sender, recipients,
 * subject and body come from the six arguments.
 */
package com.welromex.functions.extfn;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * send-mail($host, $port, $from, $to, $subject, $body): send a plain-text mail through the SMTP server at
 * $host:$port; true once the server has taken it
 */
public class SendMail extends VendorFunction {

    public SendMail() {
        super("send-mail", 6, SequenceType.SINGLE_BOOLEAN, SequenceType.SINGLE_STRING, SequenceType.SINGLE_INTEGER,
                SequenceType.SINGLE_STRING, SequenceType.SINGLE_STRING, SequenceType.SINGLE_STRING, SequenceType.SINGLE_STRING);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String[] a = new String[6];
        for (int i = 0; i < a.length; i++) {
            // Every argument, the integer port included, is taken as its string value, so port 25
            // becomes "25".
            a[i] = arguments[i].iterate().next().getStringValue();
        }
        // Only the host and port are set; the session gets no other properties.
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", a[0]);
        props.setProperty("mail.smtp.port", a[1]);
        try {
            // A new session is built for each call, from these properties alone.
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(a[2]));
            // InternetAddress.parse accepts a comma-separated list, so $to can name several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(a[3]));
            message.setSubject(a[4]);
            // setText makes the body a text/plain part.
            message.setText(a[5]);
            // Transport.send connects, sends and closes. It returns only once the server has
            // accepted the message, and throws otherwise.
            Transport.send(message);
            return BooleanValue.TRUE;
        } catch (MessagingException e) {
            // Any mail failure, from a malformed address to a refused connection, becomes FOER0000
            // with the library's message.
            throw new XPathException("The mail was not sent: " + e.getMessage(), "FOER0000");
        }
    }
}
