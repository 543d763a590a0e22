/*
 * Holds model tensors and tasks. A task gets its model and rule file only through RuleCallback,
 * and only when the file exists. Model files go in a models folder under the temp directory, which
 * directory() creates if it is absent.
 */
package ml

import java.io.File
import tools.FileCallback

class Tensor(val shape: IntArray) {
    /**
     * One float per element: shape [2, 3] gives 6, an empty shape gives 1, and any zero dimension
     * gives 0.
     */
    val data = FloatArray(shape.fold(1) { a, d -> a * d })
}

class Model(val weights: Map<String, Tensor>) {
    companion object {
        /** File key to model key. */
        val keyAliases = HashMap<String, String>()
    }
}

object ModelFiles {
    fun directory() = File(System.getProperty("java.io.tmpdir"), "models").apply { mkdirs() }
}

class ModelTask(val name: String, val version: Int, val ruleUrl: String?) {
    var model: Model? = null
    var ruleFile: File? = null
}

/** Sets the task's model and rule file once the rule file exists; [kind] 0 is the only kind. */
class RuleCallback(kind: Int, val task: ModelTask, val model: Model) : FileCallback {
    override fun importFile(file: File) {
        if (file.exists()) {
            task.model = model
            task.ruleFile = file
        }
    }
}
