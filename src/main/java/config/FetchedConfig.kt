package config

import org.json.JSONObject

/** A fetched remote configuration: its values and the personalization metadata of its keys. */
class FetchedConfig(val values: JSONObject, val personalizationMetadata: JSONObject)
