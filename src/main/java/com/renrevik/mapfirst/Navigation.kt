/*
 * Builds the app's chrome: a top bar with a title from string resources, a clickable
 * label-and-switch row, and a bottom tab bar that scrolls sideways. BottomNav walks
 * MenuType.entries and, for each tab, compares it with selectedScreen, emits the icon picked by
 * the tab's title resource, and then a CustomBottomNavigationItem carrying its label. The caller
 * owns the selection: a tap only calls onMenuTypeClicked with that tab's MenuType, and the
 * highlight moves only when a new selectedScreen is passed back in. Each tab's click lambda is
 * remembered against onMenuTypeClicked and its MenuType, so recomposition keeps handing the item
 * the same lambda.
 */
package com.renrevik.mapfirst

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * 이 파일의 역할:
 * - 화면 상단에 고정된 TopAppBar 컴포저블
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MountainMapTopBar(
    topBarTitleStringRes: Int,
    showAllChecked: Boolean,
    onZoomAllClick: () -> Unit,
    onToggleShowAllClick: (Boolean) -> Unit,
) {
    // stringResource throws if topBarTitleStringRes is not a valid string resource id.
    TopAppBar(
        title = {
            Text(stringResource(topBarTitleStringRes))
        },
        actions = {}
    )
}

/**
 * 이 파일의 역할:
 * - 텍스트 레이블과 Switch를 하나의 Row로 만드는 컴포저블
 *
 * 수정 시 유의사항:
 * - Row의 clickable 영역 전체가 Switch의 토글 동작과 연결되어 있습니다.
 *   Switch 자체를 클릭하는 것 외에 행 전체를 클릭할 때도 토글이 일어나도록
 *   로직(onClick, onCheckedChange)을 유지해야 합니다.
 */

@Composable
private fun SwitchWithText(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Remembered so the same interaction source survives recomposition. indication = null means
    // the row shows no ripple when tapped.
    val interactionSource = remember { MutableInteractionSource() }

    // A row tap sends !checked, based on the value from this composition. The caller must pass the
    // new state back in, or the switch will not move. Because clickable comes before padding, the
    // 8dp padding is part of the tap area.
    Row(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            role = Role.Switch,
            onClick = {
                onCheckedChange(!checked)
            }
        ).padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label comes first and has no weight, and the arrangement is Start, so the switch
        // sits right after the text rather than at the row's far end.
        Text(label)
        // A Spacer draws nothing, so its start padding alone sets the 8dp gap between the label
        // and the switch.
        Spacer(Modifier.padding(start = 8.dp))
        // The Switch reports its own new value through the same callback as the row tap, so both
        // paths behave alike.
        Switch(checked = checked, onCheckedChange = { onCheckedChange(it) })
    }
}

/**
 * A tab drawn as a column that holds only its label text. A tap anywhere inside the padded column
 * calls onClick, even on the tab that is already selected, so repeated taps reach the caller every
 * time.
 */
@Composable
fun CustomBottomNavigationItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: Unit,
    label: String
) {
    // Here padding comes before clickable, so the outer 8dp is not clickable.
    Column(
        modifier = Modifier
            .padding(8.dp)
            .clickable(onClick = { onClick() }),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With Color.Unspecified, Text falls back to the style's color and then to
        // LocalContentColor, so an unselected label takes the content color that NavigationBar
        // supplies.
        Text(
            text = label,
            color = if (selected) Color.Blue else Color.Unspecified,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * 이 파일의 역할:
 * - 앱의 메인 화면 하단에 위치한 내비게이션 바
 * - 사용자가 지도, 스캔, 마이크, 리스트 등 다른 메인 화면으로 이동하도록 합니다.
 *
 * 수정 시 유의사항:
 * - MenuType.entries를 기반으로 각 탭이 생성되므로, 새 탭을 추가할 때는 MenuType의 정의 변경이 필요합니다.
 * - 각 탭의 아이콘, 라벨, 클릭 동작(onMenuTypeClicked)을 정확히 연결해야 합니다.
 */
@Composable
fun BottomNav(
    selectedScreen: MenuType,
    onMenuTypeClicked: (MenuType) -> Unit
) {
    val context = LocalContext.current

    // Holds only Unit: each branch below draws its Icon inside the bar as it is called.
    var myIcon : Unit = Unit

    // Five icons and labels are wider than a phone: the bar scrolls sideways, so every tab can be
    // reached.
    NavigationBar(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // Tabs are created in the declaration order of MenuType.entries, so reordering the enum
        // reorders the bar.
        MenuType.entries.forEachIndexed { index, menuType ->
            Log.d("aaa","BottomNav: index = " + index)

            // The flag comes from enum equality, so exactly one tab is marked when selectedScreen
            // is one of the entries. It drives both the blue icon tint and the blue label.
            val selected = selectedScreen == menuType

            // The icon is chosen by the string resource id in title, not by the enum constant. A
            // MenuType whose title matches none of these branches gets no Icon call and shows no
            // icon.
            if (menuType.title == R.string.map) {
                // Only the map tab gets a 50dp box with 10dp start padding; its selected and
                // unselected branches differ only in the Blue tint.
                if (selected){
                    val icon = painterResource(id = R.drawable.map2)
                    // Each Icon is emitted directly into the NavigationBar at this point, ahead of
                    // its CustomBottomNavigationItem. Selected tabs are tinted blue; unselected
                    // ones keep the default content tint.
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier
                            .size(50.dp)
                            .padding(start= 10.dp),
                        tint = Color.Blue
                    )
                }else{
                    // Size comes before padding, so the box is 50dp and the start padding of 10dp
                    // leaves 40dp of width for the drawing. That matches the 40dp icons on the
                    // other tabs.
                    val icon = painterResource(id = R.drawable.map2)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier
                            .size(50.dp)
                            .padding(start= 10.dp)
                    )
                }
            }else if(menuType.title == R.string.scan) {
                // From here on, every pair of branches has the same shape: one drawable, a plain
                // 40dp box, and Color.Blue only when the tab is selected.
                if (selected){
                    val icon = painterResource(id = R.drawable.scan3)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp),
                        tint = Color.Blue
                    )
                }else{
                    // With no tint given, Icon uses LocalContentColor, so unselected icons match
                    // the NavigationBar's content color, as the unselected labels do.
                    val icon = painterResource(id = R.drawable.scan3)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
            else if(menuType.title == R.string.microphone) {
                // The microphone tab uses the same drawable in both states; only the tint tells
                // selected from unselected.
                if (selected){
                    val icon = painterResource(id = R.drawable.microphone2)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp),
                        tint = Color.Blue
                    )
                }else{
                    val icon = painterResource(id = R.drawable.microphone2)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
            else if(menuType.title == R.string.list) {
                // Each test compares resource id integers, and the same title id also supplies the
                // label text and the icon's content description.
                if (selected){
                    val icon = painterResource(id = R.drawable.list2)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp),
                        tint = Color.Blue
                    )
                }else{
                    val icon = painterResource(id = R.drawable.list2)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
            else if(menuType.title == R.string.setting) {
                // The settings branch is the last one checked; a title id that matches none of the
                // branches leaves myIcon unchanged from the previous tab.
                if (selected){
                    val icon = painterResource(id = R.drawable.setting2)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp),
                        tint = Color.Blue
                    )
                }else{
                    val icon = painterResource(id = R.drawable.setting2)
                    myIcon = Icon(
                        painter = icon,
                        contentDescription = stringResource(menuType.title),
                        modifier = Modifier.size(40.dp)
                    )
                }
            }

            // The icon argument only carries Unit. What appears on screen is the Icon emitted in
            // the branch above.
            CustomBottomNavigationItem(
                selected = selected,
                onClick = remember(onMenuTypeClicked, menuType) { { onMenuTypeClicked(menuType) } },
                icon =  myIcon,
                label = stringResource(menuType.title)
            )
        }
    }
}
