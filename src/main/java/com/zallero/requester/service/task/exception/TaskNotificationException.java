/*
 * Checked exception with no message or fields, thrown by task notification saving.
 */
package com.zallero.requester.service.task.exception;

public class TaskNotificationException extends Exception {}
