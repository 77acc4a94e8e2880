/*
 * Abstract base type for services, declaring no state or methods.
 */
package com.tencent.tac;

public abstract class TACBaseService {
}
