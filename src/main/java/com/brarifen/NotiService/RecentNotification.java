package com.brarifen.NotiService;

/**
 * One recently seen notification. NotiService_Sticky keeps a list of them; it reads no fields.
 */
public class RecentNotification {
}
