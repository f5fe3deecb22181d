/*
 * Draws a small blue icon for one milestone, chosen by keywords found anywhere in its category
 * text. The class holds the milestone and is invoked like a function inside composition. Any
 * category that matches no keyword falls back to a flag.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class PhaseMilestoneIconLambda(private val milestone: JourneyMilestone) {
    @Composable
    operator fun invoke() {
        // With a bare Modifier the Box wraps its content, so it takes the size of the 18 dp icon
        // and centres it.
        Box(Modifier, contentAlignment = Alignment.Center) {
            // The content description is null, so accessibility services treat the icon as
            // decorative and announce nothing for it.
            Icon(
                imageVector = when {
                    // Branches are tried top to bottom and the first match wins, so "Vehicle
                    // Insurance" shows the car rather than the savings icon.
                    milestone.category.contains("Vehicle", true) || milestone.category.contains("Mobility", true) -> Icons.Default.DirectionsCar
                    milestone.category.contains("Marriage", true) || milestone.category.contains("Relationship", true) || milestone.category.contains("Partner", true) -> Icons.Default.Favorite
                    milestone.category.contains("Housing", true) || milestone.category.contains("Household", true) || milestone.category.contains("Residence", true) || milestone.category.contains("Property", true) -> Icons.Default.Home
                    milestone.category.contains("Child", true) || milestone.category.contains("Family", true) || milestone.category.contains("Dependant", true) -> Icons.Default.ChildCare
                    milestone.category.contains("Education", true) || milestone.category.contains("Skill", true) || milestone.category.contains("Qualification", true) -> Icons.Default.School
                    // "Real Estate" lands here, because no earlier branch matches it and "Estate"
                    // does.
                    milestone.category.contains("Retirement", true) || milestone.category.contains("Estate", true) || milestone.category.contains("Savings", true) || milestone.category.contains("Money", true) || milestone.category.contains("Asset", true) || milestone.category.contains("Insurance", true) -> Icons.Default.Savings
                    // Matching finds substrings and ignores case, so "Homework" gets the work
                    // icon.
                    milestone.category.contains("Employment", true) || milestone.category.contains("Income", true) || milestone.category.contains("Work", true) -> Icons.Default.Work
                    // The stem "Responsibil" covers both "Responsibility" and "Responsibilities".
                    milestone.category.contains("Identity", true) || milestone.category.contains("Legal", true) || milestone.category.contains("Responsibil", true) -> Icons.Default.Gavel
                    else -> Icons.Default.Flag
                },
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF1266E9) // Vibrant Blue for Icons
            )
        }
    }
}
