package events

/** A handle on one value. */
class Handle(val value: Any?)
