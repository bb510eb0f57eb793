// Stand-in for dev.gitlive firebase-app's Firebase entry point: the receiver of Firebase.firestore.
package dev.gitlive.firebase

object Firebase
