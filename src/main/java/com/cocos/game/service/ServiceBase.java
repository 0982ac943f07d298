/*
 * Empty abstract base class with no members or behaviour of its own.
 */
package com.cocos.game.service;

public abstract class ServiceBase {
}
