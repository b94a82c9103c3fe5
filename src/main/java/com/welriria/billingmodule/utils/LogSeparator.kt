/*
 * Singleton that returns a fixed dashed separator string through getSeparator; instance refers to
 * the object itself.
 */
package com.welriria.billingmodule.utils

internal object LogSeparator {
  private const val LEVEL_ONE = 1
  private const val LEVEL_TWO = 2
  private const val LEVEL_THREE = 3
  private const val LEVEL_FOUR = 4
  private var tag: String = "Crush"
  val instance = this
  private var separator: String = "----------------------------"

  /**
   * 获取字符串分割线
   * @return String
   */
  fun getSeparator(): String {
    return separator
  }

}
