/*
 * Renders the first step of a violation report form, where the reporter gathers evidence for the
 * incident. All state is hoisted: the caller passes MutableState holders that this code reads and
 * writes, plus three activity-result launchers that it only starts and whose results it never
 * reads. Which upload controls appear depends on the current ReportViolation's reportContext and
 * domain, checked on each recomposition. Removing a photo or an attachment also resets the
 * reporter face token state, and the description field shows the violation's domain beneath it.
 */
package com.talsadex.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads violationState, photoState and attachmentsState to decide what to draw. It writes
 * photoState, attachmentsState, reporterFaceTokenState and evidenceTextState only from button and
 * text-field callbacks, never during composition itself.
 */
@Composable
internal fun ViolationReportColumnContent(
    documentsLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    violationState: MutableState<ReportViolation?>,
    cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    photoState: MutableState<Bitmap?>,
    reporterFaceTokenState: MutableState<String?>,
    attachmentsState: MutableState<List<ReportAttachment>>,
    evidenceTextState: MutableState<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                content = {
                    Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = null
                    )
                    Text(
                        text = "1 · Incident and evidence",
                        fontWeight = FontWeight.SemiBold
                    )
                }
            )
            // Online reports about children or intimate media must not carry image uploads
            val showRestrictedAttachment = violationState.value?.reportContext == "ONLINE_PHONE" && (violationState.value?.domain?.contains("Children & Vulnerable People") == true || violationState.value?.domain?.contains("Photos Videos & Intimate Media") == true)
            if (showRestrictedAttachment) {
                // Shown instead of the camera and gallery buttons when the restriction holds. For
                // example, reportContext "ONLINE_PHONE" with a domain string containing "Photos
                // Videos & Intimate Media" gives true. A null violation makes the check false, so
                // the buttons appear.
                Text(
                    text = "Do not upload intimate or child-exploitation images. Use a description and account or report reference. For immediate danger, contact local emergency services.",
                    fontSize = 12.sp
                )
            } else {
                // Both buttons take weight 1f, so they split the row width evenly. The camera
                // launcher's input type is Void?, so null is its only possible argument. The
                // gallery launcher is given the image MIME wildcard.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        OutlinedButton(
                            onClick = {
                                cameraLauncher.launch(null)
                            },
                            modifier = Modifier.weight(1f),
                            content = {
                                Text("Take photo")
                            }
                        )
                        OutlinedButton(
                            onClick = {
                                galleryLauncher.launch("image/*")
                            },
                            modifier = Modifier.weight(1f),
                            content = {
                                Text("Choose image")
                            }
                        )
                    }
                )
            }
            val evidencePhoto = photoState.value
            if (evidencePhoto != null) {
                // The preview sits outside the restriction check. A photo already held in
                // photoState therefore stays visible and removable even when the violation now
                // falls under the restriction. ContentScale.Crop fills the 220 dp height, cutting
                // off edges rather than leaving empty bands.
                Image(
                    bitmap = evidencePhoto.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                    contentScale = ContentScale.Crop
                )
                // Clears the photo and the reporter face token together, so the token is reset
                // whenever the photo is removed.
                OutlinedButton(
                    onClick = {
                        photoState.value = null
                        reporterFaceTokenState.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        Text("Remove photo")
                    }
                )
            }
            if (!showRestrictedAttachment) {
                // This button is hidden under the same restriction as the camera and gallery
                // buttons. The documents launcher receives three MIME types: PDF, any image and
                // plain text.
                OutlinedButton(
                    onClick = {
                        documentsLauncher.launch(
        arrayOf("application/pdf", "image/*", "text/plain")
        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        Text("Attach files")
                    }
                )
                // Iterates the current list on each recomposition, and an empty list draws no
                // rows. The list itself is never mutated. A redraw happens because a new list is
                // assigned to attachmentsState.
                for (attachment in attachmentsState.value) {
                    // The Remove button builds a new list with List minus, which drops only the
                    // first element equal to this attachment. With two equal entries [a, a], one
                    // click leaves [a]. It also resets the reporter face token.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        content = {
                            Text(
                                text = attachment.name,
                                modifier = Modifier.weight(1f),
                                fontSize = 12.sp,
                                maxLines = 1
                            )
                            TextButton(
                                onClick = {
                                    attachmentsState.value = attachmentsState.value - attachment
                                    reporterFaceTokenState.value = null
                                },
                                content = {
                                    Text("Remove")
                                }
                            )
                        }
                    )
                }
            }
            OutlinedTextField(
                value = evidenceTextState.value,
                onValueChange = {
                    evidenceTextState.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Evidence description")
                },
                supportingText = {
                    val domain = violationState.value?.domain
                    if (domain != null) {
                        // Supporting text appears only when the violation and its domain are both
                        // non-null. Otherwise the slot stays empty.
                        Text(domain, fontSize = 12.sp)
                    }
                },
                minLines = 2
            )
        }
    )
}
