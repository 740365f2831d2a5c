package it.quamezo.db;

// esito di controllaEInviaAllarme
public class ResParm {
}
