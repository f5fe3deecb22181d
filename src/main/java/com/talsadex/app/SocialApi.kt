/*
 * Wraps the social gateway's actions as blocking OkHttp calls on the shared CitizenHttp client and
 * turns the JSON replies into app models. Every call builds its request, executes it synchronously
 * and reads the body inside use, so the calling thread waits for the network. A non-2xx reply
 * always ends in an IllegalStateException, and several methods take its message from the server's
 * error field. Every method that returns a FeedPost maps it through parsePost. create chains
 * store, payment and re-read requests, and profile merges a second, unauthenticated profile-state
 * service into the social profile.
 */
package com.talsadex.app

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

// ── Client for the social gateway (signed-in via X-TALSADEX-USER) ─────────────
object SocialApi {
    /**
     * Each social operation is chosen by the action query parameter on this one endpoint. Only the
     * publish payment, the public profile-state read and relative image paths use other hosts.
     */
    private const val BASE = "https://app.example/api/social.php"
    private val client = CitizenHttp.client
    /**
     * Media type for every JSON POST body: quote, publish, comment, the evidence actions and
     * report.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // Username of the signed-in account, sent with every request.
    private val user: String
        get() = CitizenAccountSession.currentUsername()

    /**
     * Asks for at most 80 posts and keeps the server's order. A non-2xx reply throws "Feed <code>"
     * without reading the server's message, a missing body fails at the not-null assertion, and a
     * missing posts array throws JSONException.
     */
    fun feed(): List<FeedPost> {
        val r = Request.Builder().url("$BASE?action=feed&limit=80")
            .header("X-TALSADEX-USER", user).build()
        client.newCall(r).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Feed ${resp.code}")
            val arr = JSONObject(resp.body!!.string()).getJSONArray("posts")
            return (0 until arr.length()).map { parsePost(arr.getJSONObject(it)) }
        }
    }

    // Searches profiles matching the trimmed query.
    fun searchProfiles(query: String): List<SocialSearchResult> {
        // URLEncoder uses form encoding, so the query " ann lee " is trimmed and sent as
        // "ann+lee".
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val r = Request.Builder()
            .url("$BASE?action=search_profiles&q=$encoded&limit=40")
            .header("X-TALSADEX-USER", user).build()
        client.newCall(r).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // runCatching absorbs a body that is not JSON, such as an HTML error page, and
                // optString yields "" when no error key exists. In both cases ifBlank falls back
                // to, for example, "Search 503", and error() throws it as an
                // IllegalStateException.
                error(runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("").ifBlank { "Search ${resp.code}" })
            }
            // A reply without a results array gives an empty list rather than an exception, unlike
            // feed.
            val array = JSONObject(text).optJSONArray("results") ?: return emptyList()
            return buildList {
                for (index in 0 until array.length()) {
                    // Missing fields become empty strings or the shown defaults. age is checked
                    // with isNull first so that a JSON null stays null instead of becoming 0.
                    // originCountry prefers the display form and falls back to the raw value.
                    val item = array.getJSONObject(index)
                    // With no badge object, the result is UNVERIFIED/Unverified. With a badge
                    // object that lacks one key, only that key takes its default.
                    val badge = item.optJSONObject("badge")
                    add(
                        SocialSearchResult(
                            username = item.optString("username"),
                            name = item.optString("name"),
                            reputation = item.optString("reputation"),
                            reputationScore = item.optDouble("reputationScore", 0.0),
                            age = if (item.isNull("age")) null else item.optInt("age"),
                            occupation = item.optString("occupation"),
                            city = item.optString("city"),
                            originCountry = item.optString(
                                "originCountryDisplay",
                                item.optString("originCountry")
                            ),
                            photoUrl = item.optString("photoUrl"),
                            privateAccount = item.optBoolean("privateAccount", false),
                            accountState = item.optString("accountState", "ACTIVE"),
                            badge = ProfileBadgeState(
                                badge?.optString("type", "UNVERIFIED") ?: "UNVERIFIED",
                                badge?.optString("label", "Unverified") ?: "Unverified"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns the post_type string of each entry in server order. Any entry without post_type
     * fails the whole call with JSONException.
     */
    fun postTypes(): List<String> {
        val r = Request.Builder().url("$BASE?action=post_types")
            .header("X-TALSADEX-USER", user).build()
        client.newCall(r).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Post types ${resp.code}")
            val array = JSONObject(resp.body!!.string()).getJSONArray("postTypes")
            return List(array.length()) { index ->
                array.getJSONObject(index).getString("post_type")
            }
        }
    }

    /**
     * Prices a post before it is created. It sends the same fields as create except location,
     * image and confirm_payment. canPublish, shortfall and requirementsMet are taken from the
     * server as-is, with nothing computed locally.
     */
    fun quote(
        text: String,
        postType: String,
        sourceLabel: String,
        eventEpoch: Long?,
        allegationSubject: String,
        allegedAct: String,
        attested: Boolean
    ): PostQuote {
        val body = JSONObject()
            .put("body", text)
            .put("post_type", postType)
            .put("source_label", sourceLabel)
            .put("allegation_subject", allegationSubject)
            .put("alleged_act", allegedAct)
            .put("author_attestation", attested)
        // event_epoch is left out entirely when there is no event time, so the server sees no key
        // rather than a null.
        if (eventEpoch != null) body.put("event_epoch", eventEpoch)
        val request = Request.Builder().url("$BASE?action=post_quote")
            .header("X-TALSADEX-USER", user)
            .post(body.toString().toRequestBody(JSON)).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                error(runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("").ifBlank { "Quote ${response.code}" })
            }
            // Every field except suggestedType is read with a throwing getter, so a reply missing
            // any of them fails with JSONException. A missing suggestedType becomes "".
            val quote = JSONObject(text).getJSONObject("quote")
            val requirements = quote.getJSONArray("requirements")
            return PostQuote(
                postType = quote.getString("postType"),
                suggestedType = quote.optString("suggestedType"),
                tier = quote.getString("tier"),
                amount = quote.getDouble("amount"),
                currency = quote.getString("currency"),
                requirements = List(requirements.length()) { index ->
                    requirements.getString(index)
                },
                requirementsMet = quote.getBoolean("requirementsMet"),
                balanceAvailable = quote.getJSONObject("balance").getDouble("available"),
                shortfall = quote.getDouble("shortfall"),
                canPublish = quote.getBoolean("canPublish")
            )
        }
    }

    // Publishing is two-phase: the social gateway stores the post, then the
    // finance gateway takes payment for it and the stored post is read back.
    // A payment failure therefore returns no published post.
    fun create(
        context: Context,
        text: String,
        location: String,
        image: Uri?,
        eventEpoch: Long?,
        postType: String,
        sourceLabel: String,
        allegationSubject: String,
        allegedAct: String,
        attested: Boolean
    ): FeedPost {
        // confirm_payment is always "1". author_attestation goes as the text "true" or "false".
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("body", text)
            .addFormDataPart("location", location)
            .addFormDataPart("post_type", postType)
            .addFormDataPart("source_label", sourceLabel)
            .addFormDataPart("allegation_subject", allegationSubject)
            .addFormDataPart("alleged_act", allegedAct)
            .addFormDataPart("author_attestation", attested.toString())
            .addFormDataPart("confirm_payment", "1")
        if (eventEpoch != null) body.addFormDataPart("event_epoch", eventEpoch.toString())
        if (image != null) {
            // The MIME type falls back to image/jpeg, and its subtype names the file: "image/png"
            // gives "post.png" and the fallback gives "post.jpeg". The whole image is read into
            // memory, and a null stream from the resolver fails at the not-null assertion.
            val mime = context.contentResolver.getType(image) ?: "image/jpeg"
            val bytes = context.contentResolver.openInputStream(image)!!.use { it.readBytes() }
            body.addFormDataPart(
                "image",
                "post.${mime.substringAfter('/')}",
                bytes.toRequestBody(mime.toMediaType())
            )
        }
        val r = Request.Builder().url("$BASE?action=create")
            .header("X-TALSADEX-USER", user).post(body.build()).build()
        // The postId from the store step is needed by both the payment and the re-read requests
        // that follow.
        val postId = client.newCall(r).execute().use { resp ->
            val responseText = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                error(runCatching { JSONObject(responseText).optString("error") }
                    .getOrDefault("").ifBlank { "Post ${resp.code}" })
            }
            // A successful reply without a postId throws JSONException before any payment request
            // is sent.
            JSONObject(responseText).getLong("postId")
        }

        // Payment goes to the finance host with only the post id. If it fails, create throws
        // "Payment <code>" or the server's message, and the caller never receives the postId.
        val publish = Request.Builder()
            .url("https://finance.app.example/api/citizen/v1/?action=publish_post")
            .header("X-TALSADEX-USER", user)
            .post(JSONObject().put("post_id", postId).toString().toRequestBody(JSON))
            .build()
        client.newCall(publish).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                error(runCatching { JSONObject(responseText).optString("error") }
                    .getOrDefault("").ifBlank { "Payment ${response.code}" })
            }
        }
        // Re-read the stored post so the returned state comes from the server.
        val read = Request.Builder()
            .url("$BASE?action=post&post_id=$postId")
            .header("X-TALSADEX-USER", user).build()
        // A failure here throws "Published post <code>" without reading the server's message, even
        // though payment has already succeeded.
        client.newCall(read).execute().use { response ->
            if (!response.isSuccessful) error("Published post ${response.code}")
            return parsePost(JSONObject(response.body!!.string()).getJSONObject("post"))
        }
    }

    /**
     * Returns the post from the reply, parsed like feed entries, not the new comment. A non-2xx
     * reply throws "Comment <code>".
     */
    fun comment(postId: Long, body: String): FeedPost {
        val payload = JSONObject().put("post_id", postId).put("body", body).toString()
        val r = Request.Builder().url("$BASE?action=comment")
            .header("X-TALSADEX-USER", user)
            .post(payload.toRequestBody(JSON)).build()
        client.newCall(r).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Comment ${resp.code}")
            return parsePost(JSONObject(resp.body!!.string()).getJSONObject("post"))
        }
    }

    /**
     * Every comment field is read with a throwing getter, so one incomplete row fails the whole
     * list.
     */
    fun comments(postId: Long): List<FeedComment> {
        val r = Request.Builder().url("$BASE?action=comments&post_id=$postId")
            .header("X-TALSADEX-USER", user).build()
        client.newCall(r).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Comments ${resp.code}")
            val a = JSONObject(resp.body!!.string()).getJSONArray("comments")
            return (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                FeedComment(o.getLong("id"), o.getString("username"), o.getString("display_name"),
                    o.getString("initials"), o.getString("reputation_grade"),
                    o.getString("body"), o.getString("created_at"))
            }
        }
    }

    /**
     * Shared by attest, addSource and challenge. The action name both selects the endpoint and
     * prefixes the fallback error, for example "add_source 500". The result is the post as the
     * server returns it after the change.
     */
    private fun evidencePostAction(action: String, payload: JSONObject): FeedPost {
        val request = Request.Builder().url("$BASE?action=$action")
            .header("X-TALSADEX-USER", user)
            .post(payload.toString().toRequestBody(JSON)).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error(
                runCatching { JSONObject(text).optString("error") }.getOrDefault("").ifBlank {
                    "$action ${response.code}"
                }
            )
            return parsePost(JSONObject(text).getJSONObject("post"))
        }
    }

    /**
     * All three send their arguments unchanged, including empty strings, and return the updated
     * post through evidencePostAction.
     */
    fun attest(postId: Long, basis: String, note: String, evidenceRef: String): FeedPost =
        evidencePostAction("attest", JSONObject()
            .put("post_id", postId).put("basis", basis)
            .put("note", note).put("evidence_ref", evidenceRef))

    fun addSource(postId: Long, label: String, referenceUrl: String): FeedPost =
        evidencePostAction("add_source", JSONObject()
            .put("post_id", postId).put("label", label)
            .put("reference_url", referenceUrl))

    fun challenge(postId: Long, reason: String, evidenceRef: String): FeedPost =
        evidencePostAction("challenge", JSONObject()
            .put("post_id", postId).put("reason", reason)
            .put("evidence_ref", evidenceRef))

    /**
     * Flattens the four ledger arrays into display strings joined with " · ". Each array must be
     * present, since getJSONArray throws. Missing fields inside a row become "".
     */
    fun evidence(postId: Long): EvidenceLedger {
        val request = Request.Builder()
            .url("$BASE?action=evidence&post_id=$postId")
            .header("X-TALSADEX-USER", user).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Evidence ${response.code}")
            val root = JSONObject(response.body!!.string())
            // rows captures root, so every list is read from the same parsed reply.
            fun rows(name: String, transform: (JSONObject) -> String): List<String> {
                val array = root.getJSONArray(name)
                return List(array.length()) { index -> transform(array.getJSONObject(index)) }
            }
            // For history rows, a blank from_status leaves only "Real · reason", while a present
            // one gives "Pending → Real · reason".
            return EvidenceLedger(
                sources = rows("sources") { item ->
                    "${item.optString("display_name")} · ${item.optString("label")} · " +
                        item.optString("verification_status")
                },
                attestations = rows("attestations") { item ->
                    buildString {
                        append(item.optString("display_name"))
                        append(" (").append(item.optString("reputation_grade")).append(") · ")
                        append(item.optString("basis")).append(" · weight ")
                        append(item.optString("weight"))
                        // The note is appended only when non-blank: "Ann (B) · witness · weight
                        // 1.5" versus "Ann (B) · witness · weight 1.5 · saw it".
                        item.optString("note").takeIf { it.isNotBlank() }?.let {
                            append(" · ").append(it)
                        }
                    }
                },
                challenges = rows("challenges") { item ->
                    "${item.optString("display_name")} (${item.optString("reputation_grade")}) · weight ${item.optString("weight")} · ${item.optString("reason")}"
                },
                history = rows("history") { item ->
                    val from = item.optString("from_status").takeIf { it.isNotBlank() }
                    "${from?.plus(" → ").orEmpty()}${item.optString("to_status")} · ${item.optString("reason")}"
                }
            )
        }
    }

    // Returns the server's `reported` flag; a failed request throws the
    // server's error string, or "Report <code>" when it has none.
    fun report(postId: Long): Boolean {
        val payload = JSONObject().put("post_id", postId).toString()
        val r = Request.Builder().url("$BASE?action=report")
            .header("X-TALSADEX-USER", user)
            .post(payload.toRequestBody(JSON)).build()
        client.newCall(r).execute().use { resp ->
            if (!resp.isSuccessful) {
                // A blank error body is replaced by "{}" so parsing succeeds. A non-JSON body
                // falls back to an empty object, which lets optString supply "Report 429".
                val o = runCatching { JSONObject(resp.body?.string().orEmpty().ifBlank { "{}" }) }
                    .getOrDefault(JSONObject())
                throw IllegalStateException(o.optString("error", "Report ${resp.code}"))
            }
            // On success the body is read here for the first time, since the error branch above
            // has not consumed it.
            return JSONObject(resp.body!!.string()).getBoolean("reported")
        }
    }

    /**
     * Two requests are made. profile_stats must succeed or the call throws. The profile-state read
     * that follows carries no X-TALSADEX-USER header, and its failure never fails the call.
     */
    fun profile(username: String): SocialProfile {
        // The username is encoded but not trimmed, unlike the search query.
        val encoded = URLEncoder.encode(username, "UTF-8")
        val r = Request.Builder().url("$BASE?action=profile_stats&username=$encoded")
            .header("X-TALSADEX-USER", user).build()
        client.newCall(r).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Profile ${resp.code}")
            val o = JSONObject(resp.body!!.string()).getJSONObject("profile")
            // Account state, badge and live location are read from the
            // profile-state service. The social profile remains usable if
            // this read fails.
            val stateRequest = Request.Builder()
                .url("https://state.app.example/api/v1/?action=public_profile_state&username=$encoded")
                .build()
            // The badge from the social profile is the fallback for a failed state read and for
            // any badge field the state service leaves out.
            val postBadgeObject = o.optJSONObject("badge")
            val fallbackState = ProfileBadgeState(
                postBadgeObject?.optString("type", "UNVERIFIED") ?: "UNVERIFIED",
                postBadgeObject?.optString("label", "Unverified") ?: "Unverified"
            )
            // runCatching catches network errors and JSON errors from this read. For example, an
            // empty body makes JSONObject("") throw, which yields ACTIVE, the fallback badge and
            // no location.
            val state = runCatching {
                client.newCall(stateRequest).execute().use { stateResponse ->
                    if (!stateResponse.isSuccessful) {
                        PublicProfileState("ACTIVE", fallbackState, null)
                    } else {
                        val stateJson = JSONObject(stateResponse.body?.string().orEmpty())
                        val liveLocation = stateJson.optJSONObject("liveLocation")
                        val badgeJson = stateJson.optJSONObject("badge")
                        PublicProfileState(
                            accountState = stateJson.optString("accountState", "ACTIVE"),
                            badge = ProfileBadgeState(
                                badgeJson?.optString("type", fallbackState.type)
                                    ?: fallbackState.type,
                                badgeJson?.optString("label", fallbackState.label)
                                    ?: fallbackState.label
                            ),
                            liveLocation = liveLocation?.let {
                                // Missing coordinates read as NaN through optDouble. precisionM is
                                // checked with isNull so that an absent precision stays null.
                                PublicLiveLocation(
                                    label = it.optString("label"),
                                    latitude = it.optDouble("latitude"),
                                    longitude = it.optDouble("longitude"),
                                    precisionM = if (it.isNull("precisionM")) null
                                    else it.optDouble("precisionM"),
                                    updatedAt = it.optString("updatedAt")
                                )
                            }
                        )
                    }
                }
            }.getOrDefault(PublicProfileState("ACTIVE", fallbackState, null))
            // Account state, badge and live location come from the merged state. Live location is
            // dropped whenever the social profile marks the account private, whatever the state
            // service sent. Null birth and death dates become "".
            return SocialProfile(
                o.getString("username"), o.getString("name"), o.optString("reputation"),
                o.optDouble("reputationScore", 0.0), o.optInt("posts", 0), o.optInt("sources", 0),
                o.optInt("attestations", 0), o.optInt("challenges", 0), o.optInt("reportsReceived", 0),
                state.accountState,
                birthDate = if (o.isNull("birthDate")) "" else o.optString("birthDate"),
                deathDate = if (o.isNull("deathDate")) "" else o.optString("deathDate"),
                age = if (o.isNull("age")) null else o.optInt("age"),
                occupation = o.optString("occupation"),
                city = o.optString("city"),
                originCountry = o.optString(
                    "originCountryDisplay",
                    o.optString("originCountry")
                ),
                photoUrl = o.optString("photoUrl"),
                about = o.optString("about"),
                photoCredit = o.optString("photoCredit"),
                privateAccount = o.optBoolean("privateAccount", false),
                accountVisibility = o.optString("accountVisibility", "Public"),
                badge = state.badge,
                liveLocation = if (o.optBoolean("privateAccount", false)) null
                else state.liveLocation
            )
        }
    }

    /**
     * A reply without a posts array gives an empty list, unlike feed, which throws.
     */
    fun profilePosts(username: String): List<FeedPost> {
        val encoded = URLEncoder.encode(username, "UTF-8")
        val r = Request.Builder().url("$BASE?action=profile_posts&username=$encoded")
            .header("X-TALSADEX-USER", user).build()
        client.newCall(r).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Profile posts ${resp.code}")
            val a = JSONObject(resp.body!!.string()).optJSONArray("posts") ?: return emptyList()
            return (0 until a.length()).map { parsePost(a.getJSONObject(it)) }
        }
    }

    /**
     * id, username, name, initials, reputation, reputationScore, body, createdEpoch and comments
     * are required and throw when missing, while the rest take the shown defaults. A blank
     * sourceLabel becomes null, and an eventEpoch of zero or less becomes null.
     */
    private fun parsePost(o: JSONObject) = FeedPost(
        id = o.getLong("id"), username = o.getString("username"), name = o.getString("name"),
        initials = o.getString("initials"), reportAllowed = o.optBoolean("reportAllowed", true),
        reputation = o.getString("reputation"), reputationScore = o.getDouble("reputationScore"),
        body = o.getString("body"),
        imageUrl = if (o.isNull("imageUrl")) null else absolute(o.getString("imageUrl")),
        location = if (o.isNull("location")) null else o.getString("location"),
        createdEpoch = o.getLong("createdEpoch"), comments = o.getInt("comments"),
        postType = o.optString("postType", "Update"),
        realityStatus = o.optString("realityStatus", "Real"),
        claimType = o.optString("claimType", "Experience"),
        evidenceStatus = o.optString("evidenceStatus", "Not applicable"),
        sourceLabel = if (o.isNull("sourceLabel")) null else o.optString("sourceLabel").takeIf { it.isNotBlank() },
        eventEpoch = if (o.isNull("eventEpoch")) null else o.optLong("eventEpoch").takeIf { it > 0 },
        sourceCount = o.optInt("sourceCount", 0),
        attestationCount = o.optInt("attestationCount", 0),
        challengeCount = o.optInt("challengeCount", 0),
        supportWeight = o.optDouble("supportWeight", 0.0),
        challengeWeight = o.optDouble("challengeWeight", 0.0),
        viewerAttested = o.optBoolean("viewerAttested", false),
        viewerChallenged = o.optBoolean("viewerChallenged", false))

    // Relative image paths are resolved against the site host.
    private fun absolute(url: String) =
        if (url.startsWith("http")) url else "https://app.example$url"
}
