package io.github.velvivio.duplex

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** 打印主页面，导航栈中唯一的页面。 */
@Serializable
data object Main : NavKey
