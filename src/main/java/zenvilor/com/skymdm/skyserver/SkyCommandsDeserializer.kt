package zenvilor.com.skymdm.skyserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Reads the server's command list. A command's "parameter" comes as a JSON object and is kept as
 * its JSON text, which ExecCommandWorker later reads into the command class; a command saved with
 * Gson carries it as a string already, and both forms are read.
 */
object SkyCommandsDeserializer {

    /**
     * An absent "commands" gives the empty list, an explicit null gives null.
     */
    @JvmStatic
    fun deserialize(jsonString: String): SkyModels.SkyCommands {
        val root = JsonParser().parse(jsonString).asJsonObject
        if (!root.has("commands")) {
            return SkyModels.SkyCommands()
        }
        val commands = root.get("commands")
        if (commands.isJsonNull) {
            return SkyModels.SkyCommands(null)
        }
        val list = java.util.ArrayList<SkyModels.SkyCommand>()
        for (command in commands.asJsonArray) {
            list.add(createSkyCommand(command.asJsonObject))
        }
        return SkyModels.SkyCommands(list)
    }

    /**
     * Absent keys keep SkyCommand's defaults.
     */
    @JvmStatic
    fun createSkyCommand(json: JsonObject): SkyModels.SkyCommand {
        val command = SkyModels.SkyCommand()
        value(json, "commandVersion")?.let { command.commandVersion = it.asInt }
        value(json, "order")?.let { command.order = it.asInt }
        value(json, "messageId")?.let { command.messageId = it.asString }
        value(json, "createdTime")?.let { command.createdTime = it.asLong }
        value(json, "commandType")?.let { command.commandType = it.asString }
        value(json, "parameter")?.let {
            command.parameter = if (it.isJsonPrimitive) it.asString else it.toString()
        }
        return command
    }

    private fun value(json: JsonObject, key: String): JsonElement? {
        val element = json.get(key)
        return if (element == null || element.isJsonNull) null else element
    }
}
