/*
 * One queued message for a target, linked to the next.
 */
package marimba.castanet.client;

final
class Notification
{
  CastanetObject target;
  int msg;
  Object arg;
  Notification next;
}
