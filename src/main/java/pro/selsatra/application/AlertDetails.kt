/*
 * Declares an empty class with no members, state or behavior.
 */
package pro.selsatra.application

class AlertDetails
