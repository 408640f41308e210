package com.apptimize;

// The task queue's cache slot; nothing is kept in it yet.
class TaskCache {
}
