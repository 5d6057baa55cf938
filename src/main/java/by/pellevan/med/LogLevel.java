/*
 * Severity passed to ConsoleLog.log with each message.
 */
package by.pellevan.med;

public enum LogLevel {
    Info,
    Warning,
    Error
}
