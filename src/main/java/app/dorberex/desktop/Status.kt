/*
 * Defines a single enum of five status values.
 */
package app.dorberex.desktop

/**
 * Declaration order sets ordinals, from Permission at 0 to Idle at 4.
 */
enum class Status { Permission, Question, Done, Working, Idle }
