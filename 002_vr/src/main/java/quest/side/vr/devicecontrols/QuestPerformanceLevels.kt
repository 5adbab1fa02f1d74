/*
 * Checks a CPU or GPU level string against the levels allowed for a Quest model, matched by
 * substring of the trimmed, lowercased name. Empty values and other properties always pass.
 */
package quest.side.vr.devicecontrols

/** CPU/GPU level values accepted by each Quest model. */
object QuestPerformanceLevels {
    private val questOneCpu = setOf("0", "1", "2", "3", "4")
    private val questOneGpu = setOf("0", "1", "2", "3", "4")
    /**
     * Level 7 is absent, so "Quest 2" with CPU "7" returns false.
     */
    private val questTwoCpu = setOf("0", "1", "2", "3", "4", "5", "6", "8")
    private val questTwoGpu = setOf("0", "1", "2", "3", "4", "5")
    private val questThreeCpu = setOf("0", "1", "2", "3", "4", "5", "6")
    private val questThreeGpu = setOf("0", "1", "2", "3", "4", "5")

    fun supports(modelName: String, setting: DeviceSetting): Boolean {
        if (setting.value.isEmpty()) return true
        val kind = when (setting.property) {
            QuestProperty.CPU_LEVEL -> "cpu"
            QuestProperty.GPU_LEVEL -> "gpu"
            else -> return true
        }

        val name = modelName.trim().lowercase()
        // Branch order matters; unrecognised names fall back to the Quest 2 sets.
        val levels = when {
            name.contains("quest 3") -> if (kind == "cpu") questThreeCpu else questThreeGpu
            name.contains("quest 2") || name.contains("quest pro") ->
                if (kind == "cpu") questTwoCpu else questTwoGpu
            // Plain "quest" must match exactly, since a substring test would match every model.
            name == "quest" || name.contains("quest 1") ->
                if (kind == "cpu") questOneCpu else questOneGpu
            else -> if (kind == "cpu") questTwoCpu else questTwoGpu
        }
        return setting.value in levels
    }
}
