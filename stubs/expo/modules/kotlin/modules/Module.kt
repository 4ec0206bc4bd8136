// Stand-in for Expo's module base class and its definition builder, in the arities that the modules
// use. Function and AsyncFunction run alike here: the caller waits for every answer. Each function
// converts JavaScript numbers to its declared parameter types; a last Promise parameter receives
// the promise, and any other function resolves it with what it returns.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  // The forms with parameters extend the builder from here, so that a lambda without parameters
  // resolves to the builder's own forms.
  inline fun <R, reified P0, reified P1> ModuleDefinitionData.Function(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = define(name, typeOf<P0>(), typeOf<P1>()) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0> ModuleDefinitionData.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, typeOf<P0>()) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> ModuleDefinitionData.AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = define(name, typeOf<P0>(), typeOf<P1>()) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionData.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = define(name, typeOf<P0>(), typeOf<P1>(), typeOf<P2>()) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
    private set
  val functions = LinkedHashMap<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {}

  inline fun <R> Function(name: String, crossinline body: () -> R) = define(name) { body() }

  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) = define(name) { body() }

  fun define(name: String, vararg types: KType, body: (List<Any?>) -> Any?) {
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    functions[name] = { args, promise ->
      val values = types.mapIndexed { i, type ->
        if (type.classifier == Promise::class) promise else convert(args.getOrNull(i), type)
      }
      val value = body(values)
      if (!takesPromise) promise.resolve(value.takeIf { it != Unit })
    }
  }

  private fun convert(value: Any?, type: KType?): Any? = when {
    value is Number && type?.classifier == Int::class -> value.toInt()
    value is Number && type?.classifier == Double::class -> value.toDouble()
    value is List<*> -> value.map { convert(it, type?.arguments?.firstOrNull()?.type) }
    else -> value
  }
}
