/*
 * Three outcomes of a call reconnection attempt: failed, in progress, succeeded.
 */
package net.gotev.sipservice;

public enum CallReconnectionState {
  FAILED,
  PROGRESS,
  SUCCESS
}
