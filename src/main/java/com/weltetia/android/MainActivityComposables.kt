/*
 * Holds fixed Compose UI fragments (labels, button texts, icons, a brand header, an empty-list row
 * and the themed app root) as lambda values on one singleton object. Because the values are
 * created once, screens can pass the same instance to a slot instead of building a new lambda on
 * each recomposition. Each lambda's receiver type matches the slot it fills: RowScope for row
 * content, ColumnScope for column content, LazyItemScope for a lazy list item, and no receiver
 * elsewhere. The last two values chain, with themedAppContent wrapping appContent in
 * WelteTiaTheme.
 */
package com.weltetia.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared, non-capturing composable lambdas used by the screens in MainActivity. */
internal object MainActivityComposables {
    /**
     * No fontSize is given, so the size comes from the surrounding text style; only the weight is
     * raised to SemiBold.
     */
    internal val supportText: @Composable () -> Unit = {
                Text(
                    text = "在线客服",
                    fontWeight = FontWeight.SemiBold,
                )
        }

    /**
     * Same text and size as smartModeUnselectedText; editing one leaves the other unchanged.
     */
    internal val smartModeSelectedText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "智能模式",
                    fontSize = 17.sp,
                )
        }

    /**
     * Same text and size as globalModeSelectedText; editing one leaves the other unchanged.
     */
    internal val globalModeUnselectedText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "全局模式",
                    fontSize = 17.sp,
                )
        }

    /**
     * Being a ColumnScope extension, this header can only be placed where a column's content is
     * expected; the inner Column then centres the icon and title horizontally within it.
     */
    internal val brandHeader: @Composable ColumnScope.() -> Unit = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This spacer and the one after the title are both 18.dp, so the icon and
                    // title sit with equal space above and below.
                    Spacer(modifier = Modifier.height(18.dp))
                    // With a null contentDescription, accessibility services skip the icon, and
                    // the title text below is what gets read.
                    Icon(
                        imageVector =  Icons.Default.Tv,
                        contentDescription = null,
                        tint = Sky,
                        modifier = Modifier.size(30.dp),
                    )
                    // The colour is set explicitly to Ink rather than taken from the theme's
                    // content colour.
                    Text(
                        text = "WelteTia TV",
                        color = Ink,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                    )
                    // This closes the block with the same 18.dp gap used at its top.
                    Spacer(modifier = Modifier.height(18.dp))
                }
            }

    /**
     * A LazyItemScope receiver lets this be passed directly as a lazy list item's content, showing
     * the "no available nodes" message in place of node rows.
     */
    internal val noNodesItem: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "暂无可用节点",
                    modifier = Modifier.padding(18.dp),
                    color = Muted,
                )
            }

    /**
     * This icon carries its own description ("refresh nodes"), so a screen reader can announce the
     * action even when no text accompanies it.
     */
    internal val refreshNodesIcon: @Composable () -> Unit = {
                Icon(
                    imageVector =  Icons.Default.Refresh,
                    contentDescription = "刷新节点",
                    tint = Ink,
                )
            }

    /**
     * The description "关闭" (close) is what a screen reader announces, and the tint is Muted rather
     * than Ink.
     */
    internal val closeNoticeIcon: @Composable () -> Unit = {
                Icon(
                    imageVector =  Icons.Default.Close,
                    contentDescription = "关闭",
                    tint = Muted,
                )
            }

    /**
     * The description is null, so the icon is treated as decorative and adds nothing to what
     * accessibility services announce.
     */
    internal val emailIcon: @Composable () -> Unit = {
                Icon(
                    imageVector =  Icons.Default.Email,
                    contentDescription = null,
                )
            }

    /**
     * The type is a plain () -> Unit with no scope receiver, unlike the RowScope button texts
     * further down.
     */
    internal val passwordLabel: @Composable () -> Unit = {
                Text(text = "密码")
            }

    /**
     * As with emailIcon, the null description marks this lock icon as decorative.
     */
    internal val passwordIcon: @Composable () -> Unit = {
                Icon(
                    imageVector =  Icons.Default.Lock,
                    contentDescription = null,
                )
            }

    internal val emailLabel: @Composable () -> Unit = {
                Text(text = "邮箱")
            }

    internal val confirmPasswordLabel: @Composable () -> Unit = {
                Text(text = "确认新密码")
            }

    /**
     * The "at least 8 characters" wording is only displayed; no length is checked here.
     */
    internal val newPasswordLabel: @Composable () -> Unit = {
                Text(text = "新密码（至少 8 位）")
            }

    /**
     * The "6-digit email verification code" wording likewise states the format without checking
     * it.
     */
    internal val resetCodeLabel: @Composable () -> Unit = {
                Text(text = "6 位邮箱验证码")
            }

    /**
     * The text is 18.sp with default weight, the same size as reconnectText.
     */
    internal val resetPasswordText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "确认重置密码",
                    fontSize = 18.sp,
                )
        }

    /**
     * Among the 18.sp button texts, this is the only one with SemiBold weight.
     */
    internal val loginText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "登录",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
        }

    /**
     * Same text as accountLogoutText but at the default size rather than 16.sp.
     */
    internal val sidebarLogoutText: @Composable RowScope.() -> Unit = {
                Text(text = "退出登录")
        }

    /**
     * The text is "重新连接" (reconnect) at 18.sp.
     */
    internal val reconnectText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "重新连接",
                    fontSize = 18.sp,
                )
        }

    internal val accountLogoutText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "退出登录",
                    fontSize = 16.sp,
                )
        }

    internal val smartModeUnselectedText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "智能模式",
                    fontSize = 17.sp,
                )
        }

    internal val laterText: @Composable RowScope.() -> Unit = {
                Text(text = "稍后")
        }

    internal val backToPasswordLoginText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "返回密码登录",
                    fontSize = 16.sp,
                )
        }

    internal val websiteText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "官方网站",
                    fontSize = 16.sp,
                )
        }

    internal val buyPlanText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "购买套餐",
                    fontSize = 16.sp,
                )
        }

    internal val globalModeSelectedText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "全局模式",
                    fontSize = 17.sp,
                )
        }

    internal val forgotPasswordText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "忘记密码？",
                    fontSize = 16.sp,
                )
        }

    /**
     * The version suffix is part of the literal, so the shown version changes only when this
     * string is edited.
     */
    internal val checkUpdateText: @Composable RowScope.() -> Unit = {
                Text(
                    text = "检查更新  ·  v0.1.1-tv",
                    fontSize = 16.sp,
                )
        }

    /**
     * The only icon here given an explicit size (22.dp); the others use Icon's default size.
     */
    internal val supportIcon: @Composable () -> Unit = {
                Icon(
                    imageVector =  Icons.Default.SupportAgent,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
            }

    /**
     * Held as its own value so WelteTiaTheme receives the same content reference on every call.
     */
    internal val appContent: @Composable () -> Unit = {
                WelteTiaApp()
            }

    /**
     * WelteTiaTheme is the outer call, so WelteTiaApp and everything inside it read the theme's
     * values.
     */
    internal val themedAppContent: @Composable () -> Unit = {
                WelteTiaTheme(appContent)
            }
}
