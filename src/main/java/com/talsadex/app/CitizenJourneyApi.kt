/*
 * Sends a citizen's journey requests to one remote endpoint and turns each JSON reply into
 * JourneyData. Every public call goes through request, which runs the blocking HTTP call on the IO
 * dispatcher. It sends the user, and the birth date when one is given, as headers, and throws
 * IOException on a non-success status. Reads are GETs, and each change is a POST whose body names
 * an operation and the milestone or instance ids. The reply to every call goes through parse,
 * which builds milestones with item, so callers get the whole refreshed state back after each
 * operation.
 */
package com.talsadex.app

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object CitizenJourneyApi {
    /**
     * Every operation uses this one URL. The server tells them apart only by the operation field
     * in the POST body, so a call with no body is the read.
     */
    private const val URL = "https://state.journey-service.example/api/v1/?action=citizen_journey"
    /**
     * Uses the client held by CitizenHttp, so that client's settings apply to every journey call.
     */
    private val client: OkHttpClient = CitizenHttp.client
    private val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()

    // GET without a body, POST with one; an unreadable response body is treated as an empty object.
    private suspend fun request(user:String, dob:String="", body:JSONObject?=null):JSONObject = withContext(Dispatchers.IO){
        // The builder stays a GET unless post is called below.
        val req=Request.Builder().url(URL).header("X-TALSADEX-USER",user)
        if(dob.isNotBlank()) req.header("X-TALSADEX-DOB",dob)
        if(body!=null) req.post(body.toString().toRequestBody(jsonType))
        // use closes the response even when the IOException below is thrown. A missing or non-JSON
        // body becomes an empty object, so a 502 with an HTML page gives "Journey service error
        // 502", while a 400 with {"error":"Too young"} gives "Too young".
        client.newCall(req.build()).execute().use{r-> val text=r.body?.string(); val json=runCatching{JSONObject(text.orEmpty())}.getOrElse{JSONObject()}
            if(!r.isSuccessful) throw IOException(json.optString("error","Journey service error ${r.code}")); return@use json }
    }

    /**
     * Maps one milestone object onto JourneyMilestone's positional constructor, so these arguments
     * must keep that constructor's order. The opt getters give an empty string, zero or false for
     * absent keys.
     */
    private fun item(x:JSONObject):JourneyMilestone{
        // A missing window or feasibility becomes an empty object, so those nested types are still
        // built, with empty or zero fields instead of null.
        val w=x.optJSONObject("window")?:JSONObject(); val f=x.optJSONObject("feasibility")?:JSONObject()
        // A blank selected_option becomes null, and absent arrays become empty lists. An array
        // element that is not an object makes getJSONObject throw out of parse. status and
        // review_state must match an enum name exactly, so a lower-case or unknown value falls
        // back to NOT_STARTED or NONE.
        return JourneyMilestone(
            x.optString("milestone_id"), x.optString("citizen_milestone_id"), x.optString("instance_label"), x.optString("title"), x.optString("category"), x.optString("description"), x.optString("owner_domain"),
            x.optBoolean("default_path"), x.optBoolean("selected"), x.optBoolean("repeatable"), x.optString("duration_mode"), x.optString("source_type"), x.optString("citizen_state"), x.optString("priority","NORMAL"), x.optString("planned_phase"), x.optInt("phase_order"), x.optString("planned_start_date"), x.optString("planned_end_date"), x.optInt("progress_percent"), x.nullInt("prepare_from_age"), x.nullInt("earliest_feasible_age"),
            x.nullInt("ideal_from_age"), x.nullInt("ideal_to_age"), x.nullInt("latest_comfortable_age"), x.nullInt("hard_max_age"), x.optString("timing_basis"), x.optString("hard_limit_type"), x.optInt("lead_time_months"), x.optString("prerequisite_summary"), x.optString("tier","STANDARD"), x.optString("completion_standard"), x.optString("evidence_hint"),
            x.optJSONArray("foundations")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{JourneyFoundationRef(it.optString("foundation_id"),it.optString("name"),it.optInt("weight"))},
            JourneyWindow(w.optString("code"),w.optString("label"),w.optInt("rank"),w.optString("detail")), JourneyFeasibility(f.optString("code"),f.optString("label"),f.optString("detail")),
            x.optJSONArray("steps")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{JourneyStep(it.optInt("ordinal_no"),it.optString("title"),it.optString("owner_domain"),it.optBoolean("is_complete"))},
            x.optJSONArray("choices")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{c->JourneyChoiceGroup(c.optString("group_key"),c.optString("label"),c.optBoolean("required"),c.optString("selected_option").takeIf{s->s.isNotBlank()},c.optJSONArray("options")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{o->JourneyChoiceOption(o.optString("option_key"),o.optString("label"))})},
            status=JourneyMilestoneStatus.entries.firstOrNull{it.name==x.optString("status")}?:JourneyMilestoneStatus.NOT_STARTED,
            reviewState=JourneyMilestoneReviewState.entries.firstOrNull{it.name==x.optString("review_state")}?:JourneyMilestoneReviewState.NONE,
            timeline=x.optJSONArray("timeline")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{JourneyUpdate(it.optString("title"),it.optString("body"),it.optString("icon"))} )
    }
    /**
     * catalog, selected and recommended are each mapped with item, and priorityMilestone stays
     * null when its key is absent.
     */
    private fun parse(root:JSONObject):JourneyData{
        val id=root.optJSONObject("identity")?:JSONObject()
        // For foundations, isNull is true for both a missing key and JSON null, so actual_percent
        // and difference_percent become null in either case. target_percent comes from optDouble,
        // which gives NaN when absent, and budget_status defaults to NEEDS_DATA.
        return JourneyData(JourneyIdentity(id.nullInt("age"),id.optString("birth_date"),id.optString("birth_date_verification")),
            root.optJSONArray("catalog")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{item(it)},
            root.optJSONArray("selected")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{item(it)},
            root.optJSONArray("recommended")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{item(it)},
            root.optJSONObject("priorityMilestone")?.let{item(it)},
            root.optJSONArray("foundations")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}}.orEmpty().map{JourneyFoundation(it.optString("foundation_id"),it.optString("name"),it.optInt("active_count"),it.optInt("completed_count"),it.optDouble("target_percent"),if(it.isNull("actual_percent")) null else it.optDouble("actual_percent"),if(it.isNull("difference_percent")) null else it.optDouble("difference_percent"),it.optString("budget_status","NEEDS_DATA"))},
            root.optString("principle"))
    }
    /**
     * The only read: with no body it is a GET, and a blank dob leaves out the birth date header.
     */
    suspend fun get(username:String,dob:String=""):JourneyData=parse(request(username,dob))
    suspend fun select(username:String,id:String,dob:String="")=parse(request(username,dob,JSONObject().put("operation","SELECT").put("milestone_id",id)))
    suspend fun addInstance(username:String,id:String,dob:String="")=parse(request(username,dob,JSONObject().put("operation","ADD_INSTANCE").put("milestone_id",id)))
    /**
     * An omitted instanceId is still sent, as an empty citizen_milestone_id.
     */
    suspend fun prioritize(username:String,id:String,instanceId:String="",dob:String="")=parse(request(username,dob,JSONObject().put("operation","PRIORITIZE").put("milestone_id",id).put("citizen_milestone_id",instanceId)))
    suspend fun choose(username:String,id:String,instanceId:String,group:String,option:String,dob:String="")=parse(request(username,dob,JSONObject().put("operation","CHOICE").put("milestone_id",id).put("citizen_milestone_id",instanceId).put("group_key",group).put("option_key",option)))
    /**
     * index is sent as a JSON number with the target phase name, with no range check here.
     */
    suspend fun movePhase(username:String,id:String,instanceId:String,phase:String,index:Int,dob:String="")=parse(request(username,dob,JSONObject().put("operation","MOVE_PHASE").put("milestone_id",id).put("citizen_milestone_id",instanceId).put("phase",phase).put("index",index)))
    /**
     * start and end are sent exactly as given, with no parsing or ordering check.
     */
    suspend fun setPeriod(username:String,id:String,instanceId:String,start:String,end:String,dob:String="")=parse(request(username,dob,JSONObject().put("operation","SET_PERIOD").put("milestone_id",id).put("citizen_milestone_id",instanceId).put("start_date",start).put("end_date",end)))
    /**
     * state and progress are not checked here, so a progress of 150 is sent as it is.
     */
    suspend fun update(username:String,id:String,instanceId:String,state:String,progress:Int,dob:String="")=parse(request(username,dob,JSONObject().put("operation","UPDATE").put("milestone_id",id).put("citizen_milestone_id",instanceId).put("state",state).put("progress_percent",progress)))
    suspend fun step(username:String,id:String,instanceId:String,ordinal:Int,complete:Boolean,dob:String="")=parse(request(username,dob,JSONObject().put("operation","STEP").put("milestone_id",id).put("citizen_milestone_id",instanceId).put("ordinal_no",ordinal).put("is_complete",complete)))
    // Milestone proof and updates, for the instance journeyId (the citizen_milestone_id) of milestone id.
    suspend fun submitMilestoneEvidence(journeyId:String,id:String,username:String,submittedBy:String,note:String,uris:List<String>,reference:String)=parse(request(username,"",JSONObject().put("operation","SUBMIT_EVIDENCE").put("milestone_id",id).put("citizen_milestone_id",journeyId).put("submitted_by",submittedBy).put("note",note).put("uris",org.json.JSONArray(uris)).put("reference",reference)))
    /**
     * The user header comes from CitizenAccountSession.currentUsername() rather than from a
     * parameter, and no birth date header is sent.
     */
    suspend fun markMilestoneNeedsRevision(journeyId:String,id:String,reason:String)=parse(request(CitizenAccountSession.currentUsername(),"",JSONObject().put("operation","REQUEST_REVISION").put("milestone_id",id).put("citizen_milestone_id",journeyId).put("reason",reason)))
    /**
     * Only the instance id is sent, with no milestone_id, and there is no birth date header.
     */
    suspend fun addUpdate(username:String,journeyId:String,title:String,body:String,icon:String)=parse(request(username,"",JSONObject().put("operation","ADD_UPDATE").put("citizen_milestone_id",journeyId).put("title",title).put("body",body).put("icon",icon)))
    /**
     * Here dob is the second parameter and has no default, so callers passing arguments by
     * position must put it before the milestone id.
     */
    suspend fun deleteMilestone(username:String,dob:String,id:String,instanceId:String="")=parse(request(username,dob,JSONObject().put("operation","DELETE").put("milestone_id",id).put("citizen_milestone_id",instanceId)))
}
