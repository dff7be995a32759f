package core

/** An app of the host: its name and options. */
class AppHandle(val name: String, val options: Map<String, String>)
