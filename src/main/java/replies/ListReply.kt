package replies

typealias ListReply = app.dispatch.PendingReply
