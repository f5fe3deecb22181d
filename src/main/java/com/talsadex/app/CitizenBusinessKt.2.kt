/*
 * Builds the lazy-list content for the business screens: a public profile made of fixed blocks and
 * up to four data sections, plus explore, owned, applications and transactions tabs. Each tab
 * composable turns a possibly null workspace into an empty list. It then fills a padded, spaced
 * LazyColumn, either directly or through a plain helper that takes the list scope as a parameter.
 * Empty lists never fail; they add a section label in place of rows or leave a section out.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Lazy list content of the business public profile screen; the states are read inside the items.
private fun publicProfileItems(
	items: List<JSONObject>,
	secondItems: List<JSONObject>,
	branchItems: List<JSONObject>,
	messageItems: List<JSONObject>,
	onPrimaryDraft: () -> Unit,
	profile: JSONObject,
	business: JSONObject,
	category: MutableState<String>,
	label: MutableState<String>,
	secondEdit: MutableIntState,
	secondSection: MutableState<String>,
	assets: JSONObject,
	scope: LazyListScope
) {
	// Four fixed blocks always lead the list in this order, before any data section. Only the
	// header gets the draft callback, and only the action block gets the category state.
	scope.item {
		PublicProfileHeaderBlock(
			onPrimaryDraft = onPrimaryDraft,
			profile = profile
		)
	}
	scope.item {
		PublicProfileSummaryBlock(
			business = business
		)
	}
	scope.item {
		PublicProfileContactBlock(
			profile = profile
		)
	}
	scope.item {
		PublicProfileActionBlock(
			category = category
		)
	}
	// A section label is added only when its list has rows, so an empty list leaves neither a
	// label nor rows. The items call below emits nothing for an empty list.
	if (items.isNotEmpty()) {
		scope.item {
			CitizenBusinessSectionLabel(
				text = "제공 정보 1 ",
				sectionKey = "reviewers"
			)
		}
	}
	scope.items(items) { item ->
		PublicProfileListRow(
			item = item
		)
	}
	if (secondItems.isNotEmpty()) {
		scope.item {
			CitizenBusinessSectionLabel(
				text = "제공 정보 2 ",
				sectionKey = "booths"
			)
		}
	}
	scope.items(secondItems) { item ->
		PublicProfileSecondRow(
			item = item
		)
	}
	if (branchItems.isNotEmpty()) {
		scope.item {
			CitizenBusinessSectionLabel(
				text = "제공 정보 3",
				sectionKey = "branches"
			)
		}
	}
	// Only third-section rows receive the label, secondEdit and secondSection states. Changes made
	// in these rows are therefore seen by every other holder of the same state objects.
	scope.items(branchItems) { item ->
		PublicProfileThirdRow(
			item = item,
			label = label,
			secondEdit = secondEdit,
			secondSection = secondSection
		)
	}
	if (messageItems.isNotEmpty()) {
		scope.item {
			CitizenBusinessSectionLabel(
				text = "제공 정보 4",
				sectionKey = "greetings"
			)
		}
	}
	scope.items(messageItems) { item ->
		PublicProfileFourthRow(
			item = item
		)
	}
	// The footer always closes the list, even when all four sections are empty.
	scope.item {
		PublicProfileFooterBlock(
			assets = assets
		)
	}
}

@Composable
internal fun BusinessExploreTab(
	directory: List<CitizenBusinessDirectoryItem>,
	onSelect: (CitizenBusinessDirectoryItem) -> Unit
) {
	LazyColumn(
		modifier = Modifier.fillMaxSize(),
		contentPadding = PaddingValues(14.dp),
		verticalArrangement = Arrangement.spacedBy(10.dp)
	) {
		// With an empty directory this label is the only item, because the items call below adds
		// nothing.
		if (directory.isEmpty()) {
			item {
				CitizenBusinessSectionLabel(
					text = "아직 찾을 수 있는 사업체가 없습니다"
				)
			}
		}
		items(directory) { item ->
			ExploreListRow(
				item = item,
				onSelect = onSelect
			)
		}
	}
}

@Composable
internal fun BusinessOwnedTab(
	workspace: CitizenBusinessWorkspace?,
	onCreate: () -> Unit,
	onOpenApplication: (CitizenBusiness) -> Unit,
	onSelectMode: (String) -> Unit,
	onPublish: (CitizenBusiness) -> Unit
) {
	// A null workspace is treated the same as a workspace with no businesses.
	val businesses = workspace?.businesses.orEmpty()
	LazyColumn(
		modifier = Modifier.fillMaxSize(),
		contentPadding = PaddingValues(14.dp),
		verticalArrangement = Arrangement.spacedBy(10.dp)
	) {
		// The LazyColumn receiver is passed as the scope because the helper is a plain function,
		// not an extension on LazyListScope.
		ownedTabItems(
			businesses, 
			onCreate, 
			onOpenApplication, 
			onSelectMode, 
			onPublish, 
			this
		)
	}
}

private fun ownedTabItems(
	businesses: List<CitizenBusiness>,
	onCreate: () -> Unit,
	onOpenApplication: (CitizenBusiness) -> Unit,
	onSelectMode: (String) -> Unit,
	onPublish: (CitizenBusiness) -> Unit,
	scope: LazyListScope
) {
	// The create block comes first whether or not businesses exist. An empty list therefore shows
	// the create block followed by the empty-state label.
	scope.item {
		OwnedCreateBlock(
			onCreate = onCreate
		)
	}
	if (businesses.isEmpty()) {
		scope.item {
			CitizenBusinessSectionLabel(
				text = "아직 운영 중인 사업체가 없습니다"
			)
		}
	}
	scope.items(businesses) { business ->
		OwnedListRow(
			business = business,
			onOpenApplication = onOpenApplication,
			onSelectMode = onSelectMode,
			onPublish = onPublish
		)
	}
}

@Composable
internal fun BusinessApplicationsTab(
	workspace: CitizenBusinessWorkspace?,
	onIssueHosting: (String) -> Unit,
	onSelect: (String) -> Unit
) {
	val applications = workspace?.applications.orEmpty()
	LazyColumn(
		modifier = Modifier.fillMaxSize(),
		contentPadding = PaddingValues(14.dp),
		verticalArrangement = Arrangement.spacedBy(10.dp)
	) {
		applicationsTabItems(
			workspace, 
			applications, 
			onIssueHosting, 
			onSelect, 
			this
		)
	}
}

private fun applicationsTabItems(
	workspace: CitizenBusinessWorkspace?,
	applications: List<CitizenBusinessApplication>,
	onIssueHosting: (String) -> Unit,
	onSelect: (String) -> Unit,
	scope: LazyListScope
) {
	// The header is tied to the first business only. When the workspace is null or has no
	// businesses, the header is left out while application rows still render. Example: two
	// businesses and three applications give a header for the first business, then three rows.
	val business = workspace?.businesses?.firstOrNull()
	if (business != null) {
		scope.item {
			ApplicationsHeaderBlock(
				onIssueHosting = onIssueHosting,
				business = business
			)
		}
	}
	if (applications.isEmpty()) {
		scope.item {
			CitizenBusinessSectionLabel(
				text = "최근 신청 내역이 없습니다"
			)
		}
	}
	// Each row gets the whole workspace, which may be null, next to its own application.
	scope.items(applications) { application ->
		ApplicationsListRow(
			application = application,
			workspace = workspace,
			onSelect = onSelect
		)
	}
}

@Composable
private fun BusinessTransactionsTab(workspace: CitizenBusinessWorkspace?) {
	// Nulls are handled the same way as in the other tabs, but rows here are spaced 8.dp apart
	// instead of 10.dp.
	val transactions = workspace?.transactions.orEmpty()
	LazyColumn(
		modifier = Modifier.fillMaxSize(),
		contentPadding = PaddingValues(14.dp),
		verticalArrangement = Arrangement.spacedBy(8.dp)
	) {
		if (transactions.isEmpty()) {
			item {
				CitizenBusinessSectionLabel(
					text = "아직 최근 거래 내역이 없습니다"
				)
			}
		}
		items(transactions) { transaction ->
			TransactionsListRow(
				transaction = transaction
			)
		}
	}
}
