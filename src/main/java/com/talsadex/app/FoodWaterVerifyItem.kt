/*
 * A lookup form in a lazy list item. The text field writes the query into q, and Verify launches
 * verifyFoodWater on the caller's scope.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LazyItemScope.FoodWaterVerifyItem(
    scope: CoroutineScope,
    state: MutableState<String?>,
    q: MutableState<String>,
    result: MutableState<JSONObject?>,
) {
    OutlinedTextField(q.value, { q.value = it }, label = { Text("Code or phone") }, modifier = Modifier.fillMaxWidth())
    Button(
        onClick = { scope.launch { verifyFoodWater(state, q, result) } },
        enabled = q.value.isNotBlank(),
        modifier = Modifier.padding(top = 8.dp),
    ) { Text("Verify") }
    // Shows the progress or error text from state. After a success state is null, so nothing shows
    // here, and this item never displays the result.
    state.value?.let { Text(it, fontSize = 12.sp) }
}
