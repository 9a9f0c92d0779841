/*
 * Classifies a value by its runtime class with java.lang.runtime.SwitchBootstraps.typeSwitch and
 * returns the index of the first listed class it is an instance of. Each switch function links its
 * call site on first use and caches it in a shared AtomicReferenceArray slot, and later calls
 * reuse the cached site. Slot 1 holds the bootstrap handle that all three sites share. A linking
 * failure is stored in the slot and thrown again on every later call. A throwable raised by the
 * target passes through unwrapped.
 */
package app.dorberex.desktop.ui

import app.dorberex.desktop.LDormant
import app.dorberex.desktop.LDormantHead
import app.dorberex.desktop.LEmpty
import app.dorberex.desktop.LFilterLine
import app.dorberex.desktop.LGhost
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.LLabel
import app.dorberex.desktop.LNeedsInNow
import app.dorberex.desktop.LNeedsMore
import app.dorberex.desktop.LOlder
import app.dorberex.desktop.LOutside
import app.dorberex.desktop.LSession
import app.dorberex.desktop.LShell
import app.dorberex.desktop.LShellsFoot
import app.dorberex.desktop.LShellsHead
import app.dorberex.desktop.LShellsMore
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Labels are LSession then LShell, and the search starts at index p1. With p1 = 0, an LSession
 * gives 0, an LShell that is not an LSession gives 1, any other object gives 2 and null gives -1.
 */
private fun typeSwitchSessionShell(p0: Any?, p1: Int): Int {
  val linked = CallSiteLinkage.cells.get(0) ?: try {
    CallSiteLinkage.keep(
      0,
      CallSiteLinkage.site(
      typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchCallType(),
      LSession::class.java, LShell::class.java, 
    ), null
  )} catch (error: LinkageError) {
    // Caching the error makes every later call fail the same way instead of linking again.
    CallSiteLinkage.keep(0, null, error)}
  try {
    // invokeExact needs the static types to match switchCallType exactly, (Object, int) returning
    // int, so p0 must stay Any? and the result must be cast to Int.
    return (linked.get() as java.lang.invoke.CallSite).target.invokeExact(p0, p1) as Int
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Uses slot 1, so the reflective lookup of SwitchBootstraps.typeSwitch runs at most until one
 * result or error is stored.
 */
private fun typeSwitchBootstrap(): MethodHandle {
  val linked = CallSiteLinkage.cells.get(1) ?: try {
    CallSiteLinkage.keep(
      1,
      java.lang.invoke.MethodHandles.lookup()
          .findStatic(java.lang.runtime.SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null
    )} catch (error: java.lang.ReflectiveOperationException) {
      // Reflection exceptions are turned into matching LinkageError subtypes so they can be stored
      // in a cell.
      CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))} catch (error: LinkageError) {
    CallSiteLinkage.keep(1, null, error)}
  return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType = MethodType.methodType(
  java.lang.invoke.CallSite::class.java, java.lang.invoke.MethodHandles.Lookup::class.java,
  java.lang.String::class.java, java.lang.invoke.MethodType::class.java, Array<Object>::class.java
)

private fun switchCallType(): MethodType = MethodType.methodType(
  Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType
)

/**
 * Same labels as typeSwitchSessionShell but a separate slot, so this site is linked and cached on
 * its own.
 */
private fun typeSwitchSessionShellAgain(p0: Any?, p1: Int): Int {
  val linked = CallSiteLinkage.cells.get(2) ?: try {
    CallSiteLinkage.keep(
      2,
      CallSiteLinkage.site(
      typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchCallType(),
      LSession::class.java, LShell::class.java, 
    ), null
  )} catch (error: LinkageError) {
    CallSiteLinkage.keep(2, null, error)}
  try {
    return (linked.get() as java.lang.invoke.CallSite).target.invokeExact(p0, p1) as Int
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Sixteen labels. An object of none of these classes returns 16, and null returns -1.
 */
private fun typeSwitchListRow(p0: Any?, p1: Int): Int {
  val linked = CallSiteLinkage.cells.get(3) ?: try {
    CallSiteLinkage.keep(
      3,
      CallSiteLinkage.site(
      typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchCallType(),
      LFilterLine::class.java, LGhost::class.java, LLabel::class.java, LNeedsInNow::class.java, LNeedsMore::class.java, 
      LOutside::class.java, LSession::class.java, LShellsHead::class.java, LShell::class.java, LShellsMore::class.java, 
      LShellsFoot::class.java, LGroup::class.java, LOlder::class.java, LDormantHead::class.java, LDormant::class.java, LEmpty::class.java, 
    ), null
  )} catch (error: LinkageError) {
    CallSiteLinkage.keep(3, null, error)}
  try {
    return (linked.get() as java.lang.invoke.CallSite).target.invokeExact(p0, p1) as Int
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

// One lazily filled cell per call site: holds either the linked value or the error that linking raised.
private class CallSiteLinkage(@JvmField val value: Any?, @JvmField val error: LinkageError?) {

  /**
   * A failed cell throws its stored error on every read. A linked cell returns the site or handle.
   */
  fun get(): Any? {
    val linkageError = error
    if (linkageError != null) throw linkageError
    return value
  }

  companion object {
    /**
     * Four slots: 0, 2 and 3 hold call sites and 1 holds the bootstrap handle.
     */
    @JvmField
    val cells = AtomicReferenceArray<CallSiteLinkage>(4)

    /**
     * compareAndSet lets the first stored result win. A thread that lost a race discards its own
     * result and returns the stored one, so the final read is never null.
     */
    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells.get(cell)!!
    }

    /**
     * Arguments are lookup, name, call type, then labels. Any Error passes through, and anything
     * else becomes a BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is java.lang.invoke.CallSite) throw ClassCastException()
        // arguments[2] is the call type, and a site whose target has another type is rejected.
        if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
        return made
      } catch (error: java.lang.Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
        return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: java.lang.Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. For example, NoSuchMethodException
     * becomes a NoSuchMethodError whose cause is set to the original exception.
     */
    fun failure(thrown: java.lang.ReflectiveOperationException): LinkageError {
      if (thrown.cause is LinkageError) return thrown.cause as LinkageError
      var error: LinkageError = java.lang.IncompatibleClassChangeError(thrown.message)
      if (thrown is java.lang.IllegalAccessException) error = java.lang.IllegalAccessError(thrown.message)
      if (thrown is java.lang.NoSuchMethodException) error = java.lang.NoSuchMethodError(thrown.message)
      if (thrown is java.lang.NoSuchFieldException) error = java.lang.NoSuchFieldError(thrown.message)
      error.initCause(thrown.cause ?: thrown)
      return error
    }

    /**
     * The cast is unchecked and erased, so the original throwable is thrown unchanged. The
     * RuntimeException return type only lets callers write throw.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
      throw thrown as T
    }
  }
}
