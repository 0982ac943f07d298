/*
 * Empty abstract class that declares no fields, methods or constructors.
 */
package com.cocos.game.service.notification;

public abstract class SeventhNotifyBase {
}
