package it.quamezo.mail;

import java.util.Properties;

// proprieta' del messaggio da inviare: TO, FROM, SUBJECT, MSG, ISHTML
public class MailProperties extends Properties {
}
